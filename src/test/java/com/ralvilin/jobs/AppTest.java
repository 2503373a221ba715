package com.ralvilin.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ralvilin.host.AppRunner;
import com.ralvilin.host.Device;
import com.ralvilin.host.PhonePlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The base of every job test: one small subclass per app, in the app's package, runs the job
 * against that app's manifest and apk on the device set-up, with a phone's media player.
 */
@RunWith(AppRunner.class)
@Config(shadows = PhonePlayer.class)
public abstract class AppTest {
	protected static final String AUDIO = "/sdcard/ThirdRing/Audio/";

	@Before
	public void setUpDevice() {
		Device.setUp();
	}

	protected static String pkg() {
		return RuntimeEnvironment.getApplication().getPackageName();
	}

	/** The app's own activity class, or EffectCar's where the app is joined to it. */
	@SuppressWarnings("unchecked")
	protected static Class<? extends Activity> activityClass(String name) {
		try {
			return (Class<? extends Activity>) Class.forName(pkg() + "." + name);
		} catch (ClassNotFoundException e) {
			try {
				return (Class<? extends Activity>) Class.forName("com.solsaren.EffectCar." + name);
			} catch (ClassNotFoundException e1) {
				throw new AssertionError(e1);
			}
		}
	}

	protected static Activity start(String name) {
		return Robolectric.buildActivity(activityClass(name)).setup().get();
	}

	/** Starts the activity that the given one asked for last, as the system would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T follow(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null)
			throw new AssertionError("nothing started from " + from);
		String cls = intent.getComponent() != null ? intent.getComponent().getClassName()
				: RuntimeEnvironment.getApplication().getPackageManager()
						.resolveActivity(intent, 0).activityInfo.name;
		try {
			return (T) Robolectric.buildActivity(
					(Class<? extends Activity>) Class.forName(cls), intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, while worker threads go on. */
	protected static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		idle();
	}

	/** Writes a ring of the given size into the Audio folder, modified at the given time. */
	protected static File ring(String name, int size, long modified) throws IOException {
		File file = new File(AUDIO + name);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[size]);
		out.close();
		file.setLastModified(modified);
		return file;
	}

	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Collects every MediaPlayer created from now on (the apps create some on worker threads). */
	protected static List<MediaPlayer> players() {
		List<MediaPlayer> players = Collections.synchronizedList(new ArrayList<MediaPlayer>());
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		return players;
	}

	/** The player playing the given file or URL (any source when null), or null. */
	protected static MediaPlayer playing(List<MediaPlayer> players, String source) {
		synchronized (players) {
			for (MediaPlayer player : players)
				if (player.isPlaying() && (source == null
						|| DataSource.toDataSource(source).equals(shadowOf(player).getDataSource())))
					return player;
		}
		return null;
	}

	/** Waits for the set-as choices that follow a download's progress dialog. */
	protected static AlertDialog setAsDialog() {
		waitFor("the set-as choice", () -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}
}
