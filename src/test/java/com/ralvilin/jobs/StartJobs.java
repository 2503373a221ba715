/*
 * Checks SplashActivity's timed hand-off by advancing the main looper's clock. Nothing starts at
 * 2.9 s, and at 3 s the splash finishes and opens the package's MainActivity with its ring list. A
 * second test backs out of the splash and destroys it, then runs 3 s of clock to show that no
 * delayed start remains.
 */
package com.ralvilin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;

import com.solsaren.Xmas.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The splash opens the app's own ring list after 3 s. */
public abstract class StartJobs extends AppTest {
	@Test
	public void splashOpensTheAppsOwnMainActivityAfterThreeSeconds() {
		Activity splash = start("SplashActivity");
		// The 2900 ms and then 100 ms steps bracket the 3 s delay: the first step must start
		// nothing, and the second must start MainActivity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertNull(shadowOf(splash).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(splash.isFinishing());
		Activity main = follow(splash);
		assertEquals(pkg() + ".MainActivity", main.getClass().getName());
		assertTrue(main.findViewById(R.id.lv_ring) instanceof ListView);
	}

	@Test
	public void backOnTheSplashOpensNothingLater() {
		ActivityController<? extends Activity> controller = Robolectric
				.buildActivity(activityClass("SplashActivity")).setup();
		Activity splash = controller.get();
		splash.onBackPressed();
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertNull(shadowOf(splash).getNextStartedActivity());
	}
}
