/*
 * Prints what a user first sees in one app. This class lies outside the apps' packages, so
 * AppRunner takes the app from -Dapp, or Xmas without it. Each ring row prints as title, length
 * and size, followed by the buttons left visible.
 */
package com.ralvilin.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.ralvilin.jobs.AppTest;
import com.solsaren.Xmas.R;

import java.time.Duration;

import org.junit.Test;

/**
 * The start command: mvn -q test -Dtest=StartApp -Dapp=<App> starts the app from its splash on
 * the device set-up, follows the intent it fires and prints the screen that opens.
 */
public class StartApp extends AppTest {
	@Test
	public void start() {
		Activity splash = start("SplashActivity");
		System.out.println("Started " + splash.getClass().getName() + ", waiting out the splash");
		// Advances the main looper three seconds so that delayed tasks posted by the splash run
		// and start the next screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Activity main = follow(splash);
		System.out.println("Screen: " + main.getClass().getName() + " of "
				+ main.getString(R.string.app_name));
		ListView rings = (ListView) main.findViewById(R.id.lv_ring);
		for (int i = 0; i < rings.getAdapter().getCount(); i++) {
			// A fresh view per position, so rows beyond the screen are printed too.
			View row = rings.getAdapter().getView(i, null, rings);
			System.out.println("  ring: " + text(row, R.id.tv_ring_title) + " | "
					+ text(row, R.id.tv_ring_length) + " | " + text(row, R.id.tv_ring_size));
		}
		StringBuilder buttons = new StringBuilder("Buttons shown:");
		for (int id : new int[] { R.id.btn_prev, R.id.btn_next, R.id.btn_more, R.id.btn_search }) {
			View button = main.findViewById(id);
			// Hidden buttons are left out; a view that is not a Button is named by its resource
			// entry name.
			if (button.getVisibility() == View.VISIBLE)
				buttons.append(' ').append(button instanceof Button ? ((Button) button).getText()
						: main.getResources().getResourceEntryName(id));
		}
		System.out.println(buttons);
	}
}
