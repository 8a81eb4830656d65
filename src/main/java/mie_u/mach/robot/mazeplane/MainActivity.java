/*
 * Runs the tilt-maze game screen. It forwards accelerometer readings to a SimpleSurfaceView, keeps
 * a time limit in the activity's private preferences, and offers menu dialogs for a new game,
 * resume, field size, time limit and an about box. onCreate loads the stored limit and starts or
 * restores a game. onResume reloads the limit and registers the sensor listener, and onPause saves
 * the limit and unregisters it, so readings reach the view only between those two calls. The
 * public showStatus and gameOver methods turn the view's timeSpent into a title and a result
 * dialog.
 */
package mie_u.mach.robot.mazeplane;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import java.util.List;

public class MainActivity extends ActionBarActivity {
	public static final int MES_STATUS = 0;
	public static final int MES_MISS = 1;
	public static final int MES_COMPLETE = 2;
	/**
	 * Milliseconds; 60000 is one minute, which the time-limit dialog shows as 60.
	 */
	public static final int DEFAULT_TIME_LIMIT = 60000;
	/**
	 * Limit in milliseconds, replaced from preferences in onCreate and onResume and by the
	 * time-limit dialog.
	 */
	public int timeLimit = DEFAULT_TIME_LIMIT;

	private SimpleSurfaceView surfaceView;
	private SensorManager mngSensor;
	private List<Sensor> listSensor;
	/**
	 * Time of the last reading passed to the view. It starts at creation time, so the first
	 * reading is forwarded only after SENSOR_PERIOD has passed.
	 */
	private long ts = 0;
	private SensorEventListener listenSensor;

	private static final String TAG = "MazePlane";

	/**
	 * Minimum gap in milliseconds between forwarded readings, so at most two per second reach the
	 * view.
	 */
	private static final long SENSOR_PERIOD = 500;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_main);

		surfaceView = (SimpleSurfaceView) findViewById(R.id.simpleSurfaceView);
		ts = System.currentTimeMillis();

		mngSensor = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		listSensor = mngSensor.getSensorList(Sensor.TYPE_ACCELEROMETER);
		listenSensor = new SensorEventListener() {
			public void onSensorChanged(SensorEvent event) {
				// Pass acceleration to the view at most once per SENSOR_PERIOD
				long tn = System.currentTimeMillis();
				// For example, with ts at 1000, a reading at 1400 is dropped, and one at 1500 is
				// forwarded and moves ts to 1500.
				if (tn - ts >= SENSOR_PERIOD) {
					surfaceView.setAcc(event.values);
					ts = tn;
				}
			}

			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}
		};

		// Load the stored limit before initGame so that a new game uses it.
		resumeSetting();

		// A fresh launch starts a new game. After recreation, initGame(false) runs here, and the
		// saved state reaches the view later through onRestoreInstanceState, which Android calls
		// after onCreate.
		if (savedInstanceState == null)
			surfaceView.initGame(true);
		else
			surfaceView.initGame(false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
		case R.id.action_new:
			surfaceView.initGame(true);
			break;
		case R.id.action_resume:
			surfaceView.resumeGame();
			break;
		case R.id.select_size:
			onSizeSetting();
			break;
		case R.id.time_limit:
			onSetTimeLimit();
			break;
		case R.id.action_about:
			onAbout();
			break;
		}
		// Handled items still go to the superclass, and its result is returned.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving on every pause keeps a limit set in the dialog across restarts.
		saveSetting();
		// Only the first accelerometer is used. The size check covers devices without one, where
		// get(0) would throw.
		if (listSensor.size() > 0) {
			mngSensor.unregisterListener(listenSensor, listSensor.get(0));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		resumeSetting();

		if (listSensor.size() > 0) {
			mngSensor.registerListener(listenSensor, listSensor.get(0),
					SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	/**
	 * commit writes to storage before returning.
	 */
	private void saveSetting() {
		this.getPreferences(Context.MODE_PRIVATE)
				.edit()
				.putInt("timeLimit", timeLimit)
				.commit();
	}

	private void resumeSetting() {
		// The current field value is the default, so when no key is stored, timeLimit stays
		// unchanged.
		timeLimit = this
				.getPreferences(Context.MODE_PRIVATE)
				.getInt("timeLimit", 
						timeLimit);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		surfaceView.saveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		surfaceView.restoreInstanceState(savedInstanceState);
	}

	public void showStatus() {
		String mesStatus = getResources().getString(R.string.time,
				(timeLimit - surfaceView.timeSpent + 999) / 1000);
		String mesTitle = getResources().getString(R.string.app_name);

		setTitle(mesTitle + " " + mesStatus);
	}

	public void showMessage(int resID) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.app_name)
				.setMessage(resID)
				.show();
	}

	public void gameOver(int mesID) {
		showStatus();
		// Any id other than MES_MISS, including MES_STATUS, shows the completion message.
		showMessage(mesID == MES_MISS ? R.string.miss : R.string.complete);
	}

	private void onSizeSetting() {
		final View inputView = LayoutInflater.from(this).inflate(
				R.layout.dialog_size, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		EditText editSizeX = (EditText) inputView.findViewById(R.id.edit_size_x);
		// The fields are prefilled with the view's current size.
		editSizeX.setText(String.valueOf(surfaceView.fieldX));
		EditText editSizeY = (EditText) inputView.findViewById(R.id.edit_size_y);
		editSizeY.setText(String.valueOf(surfaceView.fieldY));

		builder.setTitle(R.string.select_size)
				.setMessage(getResources().getString(R.string.input_size))
				.setView(inputView)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							EditText editSizeX = (EditText) inputView.findViewById(R.id.edit_size_x);
							String strNumX = editSizeX.getText().toString();
							EditText editSizeY = (EditText) inputView.findViewById(R.id.edit_size_y);
							String strNumY = editSizeY.getText().toString();
							// If either text is not an integer, parseInt throws, the size and game
							// stay as they were, and the dialog simply closes.
							surfaceView.setFieldSize(Integer.parseInt(strNumX),
									Integer.parseInt(strNumY));
							// Restart so that the new size takes effect.
							surfaceView.initGame(true);
						}
						catch (NumberFormatException nfe) {}
					}
				})
				.setNegativeButton(getResources().getString(R.string.cancel), 
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
				}).show();
	}
	
	private void onSetTimeLimit() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final EditText editNum = new EditText(this);
		editNum.setText(String.valueOf(timeLimit / 1000));
		editNum.setInputType(InputType.TYPE_CLASS_NUMBER);
		builder.setTitle(R.string.time_limit)
			.setMessage(R.string.input_number)
			.setView(editNum)
			.setPositiveButton(
					getResources().getString(R.string.ok), 
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						String strNum = editNum.getText().toString();
						// Entered seconds become milliseconds, so 90 gives 90000. Empty text
						// throws and leaves the limit unchanged.
						timeLimit = Integer.parseInt(strNum) * 1000;
						saveSetting();
						// Save first, then restart the game so the new limit applies at once.
						surfaceView.initGame(true);
					}
					catch (NumberFormatException nfe) {}
				}
			}).setNegativeButton(
					getResources().getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					})
			.show();
	}	
	
	private void onAbout() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.action_about)
				.setMessage(R.string.about)
				.setPositiveButton(getResources().getString(R.string.ok), 
						new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}	
}
