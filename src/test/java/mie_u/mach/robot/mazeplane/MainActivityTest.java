/*
 * Robolectric tests for MainActivity and its SimpleSurfaceView game: the maze, the ball physics,
 * touch flicks, the timer, the menu dialogs and state kept across restarts. Before each test the
 * activity is built with a fake accelerometer, and the surface is sized 480x720, which gives 48 px
 * per cell on the default 10x15 field. Private view state is read and changed through reflection.
 * The game thread runs only between surfaceCreated and surfaceDestroyed, which the tests call
 * directly, and waitFor polls the main looper so that work posted by that thread (title, dialogs)
 * can run.
 */
package mie_u.mach.robot.mazeplane;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The fields are rebuilt by start() before every test, so no state is carried from one test to the
 * next.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The controller is kept so tests can drive the lifecycle later, through recreate() or
	 * pause/stop/destroy.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity act;
	private SimpleSurfaceView view;
	private ShadowSensorManager sensors;
	private ShadowSoundPool sounds;

	@Before
	public void start() throws Exception {
		controller = Robolectric.buildActivity(MainActivity.class);
		// The sensor must be registered before setup() runs the activity's lifecycle, or the
		// activity would find no accelerometer.
		sensors = shadowOf((SensorManager) controller.get().getSystemService(Context.SENSOR_SERVICE));
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		act = controller.setup().get();
		view = (SimpleSurfaceView) act.findViewById(R.id.simpleSurfaceView);
		// The test holds the view's own SoundPool so it can ask which resources were played.
		sounds = shadowOf(this.<android.media.SoundPool>get("soundPool"));
		// At 480x720 and the default 10x15 field, one cell is 48 px; the flick test converts ball
		// coordinates to pixels with this factor.
		holder().emitSurfaceChanged(PixelFormat.TRANSLUCENT, 480, 720);
		shadowOf(getMainLooper()).idle();
	}

	/**
	 * This also runs when no thread was started, and tests call it directly to halt the game
	 * thread before changing state.
	 */
	@After
	public void stop() {
		for (SurfaceHolder.Callback c : holder().getCallbacks())
			c.surfaceDestroyed(holder());
	}

	private ShadowSurfaceView.FakeSurfaceHolder holder() {
		return ((ShadowSurfaceView) shadowOf(view)).getFakeSurfaceHolder();
	}

	private void startThread() {
		for (SurfaceHolder.Callback c : holder().getCallbacks())
			c.surfaceCreated(holder());
	}

	/**
	 * Returns the live field object rather than a copy, so calls such as set() on the result
	 * change the view's state; a wrong type argument fails with ClassCastException where the value
	 * is used.
	 */
	@SuppressWarnings("unchecked")
	private <T> T get(String name) throws Exception {
		Field f = SimpleSurfaceView.class.getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(view);
	}

	/**
	 * Polls at most 300 times at 20 ms, about 6 s, and idles the looper each time so posted UI
	 * work runs; on timeout it returns quietly and the caller's assertions fail instead. The final
	 * idle runs tasks posted after the condition became true.
	 */
	private void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(getMainLooper()).idle();
		}
		shadowOf(getMainLooper()).idle();
	}

	private AlertDialog menuDialog(int id) {
		shadowOf(act).clickMenuItem(id);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Clones each row, so the snapshot is unaffected by later changes to the maze.
	 */
	private int[][] copyField() throws Exception {
		int[][] f = get("field");
		int[][] c = new int[f.length][];
		for (int i = 0; i < f.length; i++)
			c[i] = f[i].clone();
		return c;
	}

	@Test
	public void startShowsMazeMenuAndTime() {
		assertNotNull(view);
		RoboMenu menu = new RoboMenu(act);
		act.onCreateOptionsMenu(menu);
		assertEquals(5, menu.size());
		// The default limit of 60000 ms shows as 60 seconds.
		assertEquals("MazePlane Time 60", act.getTitle().toString());
	}

	@Test
	public void tiltRollsBallAtMostOncePerSensorPeriod() throws Exception {
		Sensor acc = sensors.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
		Thread.sleep(510);
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[] {0, 9.8f, 0}).build());
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[] {0, -9.8f, 0}).build());
		assertEquals(0.0095f, this.<PointF>get("accBall").y, 1e-6f);
		PointF ball = get("posBall");
		float y = ball.y;
		for (int i = 0; i < 3; i++) {
			view.moveBall();
			assertTrue(ball.y > y);
			y = ball.y;
		}
	}

	@Test
	public void flickStartingOnTheBallSetsItsVelocity() throws Exception {
		PointF ball = get("posBall");
		float x = ball.x * 48, y = ball.y * 48;
		long t = SystemClock.uptimeMillis();
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x + 20, y, 0));
		view.onTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x + 200, y, 0));
		assertNull(view.getEvent());
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x + 5, y - 5, 0));
		view.onTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x + 105, y - 5, 0));
		SimpleSurfaceView.EventData e = view.getEvent();
		assertEquals(100 * 0.1f / 48 / 1000 * 200, e.x, 1e-6f);
		assertEquals(0f, e.y, 0f);
		view.isGameOver = true;
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.onTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x + 100, y, 0));
		assertNull(view.getEvent());
	}

	@Test
	public void reachingTheGoalShowsCompleteAndPlaysSound() throws Exception {
		startThread();
		stop();
		PointF goal = get("posGoal");
		this.<PointF>get("posBall").set(goal.x, goal.y);
		startThread();
		sounds = shadowOf(this.<android.media.SoundPool>get("soundPool"));
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertTrue(view.isGameOver);
		assertEquals(act.getString(R.string.complete),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(sounds.wasResourcePlayed(R.raw.pinpon));
	}

	@Test
	public void timeRunsOutWithCountdownAndMiss() throws Exception {
		// With a 2000 ms limit the title counts down to "Time 1" and then "Time 0", when the miss
		// dialog appears and the buzzer plays.
		act.timeLimit = 2000;
		startThread();
		waitFor(() -> act.getTitle().toString().endsWith("Time 1"));
		assertEquals("MazePlane Time 1", act.getTitle().toString());
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("MazePlane Time 0", act.getTitle().toString());
		assertEquals(act.getString(R.string.miss),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(sounds.wasResourcePlayed(R.raw.buzzer2));
	}

	@Test
	public void newGameMakesAnotherMazeFromTimeZero() throws Exception {
		int[][] before = copyField();
		view.timeSpent = 5000;
		shadowOf(act).clickMenuItem(R.id.action_new);
		// Relies on the newly generated maze differing from the old one.
		assertFalse(java.util.Arrays.deepEquals(before, copyField()));
		assertEquals(0, view.timeSpent);
		assertFalse(view.isGameOver);
	}

	@Test
	public void resumeRestartsTheSameMaze() throws Exception {
		int[][] before = copyField();
		PointF start = new PointF(this.<PointF>get("posBall").x, this.<PointF>get("posBall").y);
		this.<PointF>get("posBall").set(start.x, 3.5f);
		this.<PointF>get("velBall").set(0.1f, 0.1f);
		view.timeSpent = 5000;
		view.isGameOver = true;
		shadowOf(act).clickMenuItem(R.id.action_resume);
		assertArrayEquals(before, copyField());
		assertEquals(start, get("posBall"));
		assertEquals(new PointF(), get("velBall"));
		assertEquals(0, view.timeSpent);
		assertFalse(view.isGameOver);
	}

	private void sizeDialog(String x, String y, int button) {
		AlertDialog d = menuDialog(R.id.select_size);
		((EditText) d.findViewById(R.id.edit_size_x)).setText(x);
		((EditText) d.findViewById(R.id.edit_size_y)).setText(y);
		d.getButton(button).performClick();
		shadowOf(getMainLooper()).idle();
	}

	/**
	 * The defaults are 10x15. A 4x6 field puts the goal at y 5.5, the centre of the bottom row.
	 * Inputs 1 and 99 are clamped to 2 and 15. An empty entry and the negative button both leave
	 * the size and the maze unchanged.
	 */
	@Test
	public void sizeDialogSetsClampedSizeAndNewMaze() throws Exception {
		AlertDialog d = menuDialog(R.id.select_size);
		assertEquals("10", ((EditText) d.findViewById(R.id.edit_size_x)).getText().toString());
		assertEquals("15", ((EditText) d.findViewById(R.id.edit_size_y)).getText().toString());
		sizeDialog("4", "6", DialogInterface.BUTTON_POSITIVE);
		assertEquals(4, view.fieldX);
		assertEquals(6, view.fieldY);
		assertEquals(5.5f, this.<PointF>get("posGoal").y, 0f);
		sizeDialog("1", "99", DialogInterface.BUTTON_POSITIVE);
		assertEquals(2, view.fieldX);
		assertEquals(15, view.fieldY);
		int[][] before = copyField();
		sizeDialog("5", "", DialogInterface.BUTTON_POSITIVE);
		sizeDialog("5", "5", DialogInterface.BUTTON_NEGATIVE);
		assertEquals(2, view.fieldX);
		assertEquals(15, view.fieldY);
		assertArrayEquals(before, copyField());
	}

	private void timeDialog(String text) {
		AlertDialog d = menuDialog(R.id.time_limit);
		((EditText) shadowOf(d).getView()).setText(text);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void timeLimitDialogSetsSecondsAndNewGame() throws Exception {
		view.timeSpent = 5000;
		timeDialog("abc");
		assertEquals(60000, act.timeLimit);
		assertEquals(5000, view.timeSpent);
		timeDialog("45");
		assertEquals(45000, act.timeLimit);
		assertEquals(0, view.timeSpent);
	}

	@Test
	public void aboutShowsAboutText() {
		AlertDialog d = menuDialog(R.id.action_about);
		assertEquals(act.getString(R.string.about), shadowOf(d).getMessage().toString());
	}

	@Test
	public void timeLimitIsKeptForTheNextStart() {
		act.timeLimit = 45000;
		controller.pause().stop().destroy();
		MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(45000, next.timeLimit);
	}

	@Test
	public void recreationKeepsMazeBallAndTime() throws Exception {
		int[][] maze = copyField();
		this.<PointF>get("posBall").set(2.5f, 1.25f);
		this.<PointF>get("velBall").set(0.01f, -0.02f);
		view.timeSpent = 7000;
		// Recreation yields a new activity and view, so the view must be looked up again before
		// its state is compared.
		act = controller.recreate().get();
		view = (SimpleSurfaceView) act.findViewById(R.id.simpleSurfaceView);
		assertArrayEquals(maze, copyField());
		assertEquals(new PointF(2.5f, 1.25f), get("posBall"));
		assertEquals(new PointF(0.01f, -0.02f), get("velBall"));
		assertEquals(7000, view.timeSpent);
	}

	@Test
	public void surfaceCallbacksRunAndStopTheGameThread() throws Exception {
		startThread();
		waitFor(() -> view.timeSpent > 100);
		assertTrue(view.timeSpent > 100);
		Thread game = get("thread");
		stop();
		// Once surfaceDestroyed returns, the thread has ended and timeSpent stops advancing.
		assertFalse(game.isAlive());
		int spent = view.timeSpent;
		Thread.sleep(200);
		assertEquals(spent, view.timeSpent);
	}

	/** Every cell is reachable, a perfect maze has cells-1 passages, ball on top and goal on the bottom row. */
	@Test
	public void mazeIsPerfectWithBallOnTopAndGoalAtBottom() throws Exception {
		// Includes 2x2, the smallest size the clamp allows.
		int[][] sizes = {{2, 2}, {10, 15}, {3, 7}};
		// Each row is {di, dj, bit in this cell, bit in the neighbour}: bit 1 opens toward j+1, 4
		// toward j-1, 2 toward i+1 and 8 toward i-1. Cells are indexed from 1, with a border at
		// index 0.
		int[][] step = {{0, 1, 1, 4}, {-1, 0, 8, 2}, {1, 0, 2, 8}, {0, -1, 4, 1}};
		for (int[] s : sizes) {
			view.setFieldSize(s[0], s[1]);
			view.initGame(true);
			int[][] f = get("field");
			int open = 0;
			for (int i = 1; i <= s[0]; i++)
				for (int j = 1; j <= s[1]; j++)
					open += Integer.bitCount(f[i][j]);
			// Each passage sets a bit in both of its cells, so half the bit count is the number of
			// passages; a perfect maze, being a spanning tree, has cells-1 of them (for example
			// 149 on 10x15).
			assertEquals(s[0] * s[1] - 1, open / 2);
			// Padded by 2 so that neighbours of border cells index safely; the assertion below
			// then checks that no open bit leads out of the field.
			boolean[][] seen = new boolean[s[0] + 2][s[1] + 2];
			ArrayDeque<int[]> todo = new ArrayDeque<>();
			todo.add(new int[] {1, 1});
			seen[1][1] = true;
			int reached = 1;
			while (!todo.isEmpty()) {
				int[] c = todo.poll();
				for (int[] d : step) {
					int i = c[0] + d[0], j = c[1] + d[1];
					if ((f[c[0]][c[1]] & d[2]) != 0 && !seen[i][j]) {
						assertTrue(i >= 1 && i <= s[0] && j >= 1 && j <= s[1]);
						// The neighbour must open back, or the two cells disagree about the wall.
						assertTrue((f[i][j] & d[3]) != 0);
						seen[i][j] = true;
						reached++;
						todo.add(new int[] {i, j});
					}
				}
			}
			// Every cell reached with only cells-1 passages means the passages form a tree: no
			// loops and no isolated cells.
			assertEquals(s[0] * s[1], reached);
			assertEquals(0.5f, this.<PointF>get("posBall").y, 0f);
			assertEquals(s[1] - 0.5f, this.<PointF>get("posGoal").y, 0f);
		}
	}

	/** Under changing tilts and flicks the ball only moves between cells through open passages. */
	@Test
	public void ballNeverCrossesAClosedWallOrLeavesTheField() throws Exception {
		// A fixed seed makes every run follow the same tilts and flicks.
		Random rnd = new Random(1);
		int[][] f = get("field");
		PointF ball = get("posBall");
		// Fast rolls along a border wall into a corner, touching both walls: x, y, velocity, tilt.
		float[][] corners = {{0.31270397f, 14.6875f, -0.39076743f, 1.1366565E-4f, 9, 7.5f},
				{0.3125f, 0.31270397f, -1.1366565E-4f, -0.39076743f, 7.5f, -9}};
		for (float[] c : corners) {
			ball.set(c[0], c[1]);
			this.<PointF>get("velBall").set(c[2], c[3]);
			view.setAcc(new float[] {c[4], c[5], 0});
			view.moveBall();
			assertTrue(ball.toString(), ball.x > 0 && ball.y > 0);
		}
		for (int frame = 1; frame < 20000; frame++) {
			// These checks assume the default 10x15 field, with cells indexed from 1.
			int i = (int) ball.x + 1, j = (int) ball.y + 1;
			view.moveBall();
			assertTrue("frame " + frame + " " + ball, ball.x > 0 && ball.x < 10 && ball.y > 0 && ball.y < 15);
			int ni = (int) ball.x + 1, nj = (int) ball.y + 1;
			// A diagonal step is allowed if either order of moves, x first or y first, passes only
			// through open walls, each checked with the direction bits of the cell it leaves.
			boolean viaX = (ni == i || (f[i][j] & (ni > i ? 2 : 8)) != 0) && (nj == j || (f[ni][j] & (nj > j ? 1 : 4)) != 0);
			boolean viaY = (nj == j || (f[i][j] & (nj > j ? 1 : 4)) != 0) && (ni == i || (f[i][nj] & (ni > i ? 2 : 8)) != 0);
			assertTrue("frame " + frame + " from " + i + "," + j + " to " + ni + "," + nj,
					Math.abs(ni - i) <= 1 && Math.abs(nj - j) <= 1 && (viaX || viaY));
			// Every 50 frames the tilt is redrawn in [-10, 10).
			if (frame % 50 == 0)
				view.setAcc(new float[] {rnd.nextFloat() * 20 - 10, rnd.nextFloat() * 20 - 10, 0});
			// Every 400 frames a flick sets the velocity in [-0.3, 0.3).
			if (frame % 400 == 0)
				this.<PointF>get("velBall").set(rnd.nextFloat() * 0.6f - 0.3f, rnd.nextFloat() * 0.6f - 0.3f);
		}
	}

	@Test
	public void quadrSolvesRealDoubleComplexAndLinear() {
		double[] z = new double[2], a = new double[2];
		assertEquals(2, view.quadr(new double[] {1, -3, 2}, z, a));
		assertEquals(2, z[0], 1e-12);
		assertEquals(1, z[1], 1e-12);
		assertEquals(1, view.quadr(new double[] {1, -2, 1}, z, a));
		assertEquals(1, z[0], 1e-12);
		assertEquals(0, view.quadr(new double[] {1, 0, 4}, z, a));
		assertEquals(2, a[0], 1e-12);
		assertEquals(1, view.quadr(new double[] {0, 2, -4}, z, a));
		assertEquals(2, z[0], 1e-12);
	}
}
