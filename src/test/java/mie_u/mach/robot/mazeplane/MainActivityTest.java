package mie_u.mach.robot.mazeplane;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void startShowsMazeMenuAndTime() {
		MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(act.findViewById(R.id.simpleSurfaceView));
		RoboMenu menu = new RoboMenu(act);
		act.onCreateOptionsMenu(menu);
		assertEquals(5, menu.size());
		assertEquals("MazePlane Time 60", act.getTitle().toString());
	}
}
