/*
 * Covers MainActivity's own ring list. The tests check the first start copying the .wav assets
 * into AUDIO and having each one scanned, paging five rings per page newest first, the row's
 * play/pause swap, a ring that cannot be played, and the alerts for read-only, shared and missing
 * storage. The static helpers read the list and its rows and are reused by RingLibraryJobs and
 * SetAsJobs. skipFirstStart writes the marker file that the first-start test expects the app to
 * create, so later tests list only the rings they write with ring().
 */
package com.ralvilin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvilin.util.FileUtil;
import com.ralvilin.util.OtherUtil;
import com.solsaren.Xmas.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The local ring list (first start, paging, play/pause, storage alerts). */
public abstract class RingListJobs extends AppTest {
	protected static ListView list(Activity main) {
		return (ListView) main.findViewById(R.id.lv_ring);
	}

	/** A freshly bound row, as the list shows it now. */
	protected static View row(Activity main, int position) {
		ListView lv = list(main);
		return lv.getAdapter().getView(position, null, lv);
	}

	protected static String title(View row) {
		return ((TextView) row.findViewById(R.id.tv_ring_title)).getText().toString();
	}

	/**
	 * Unlike RingLibraryJobs.shown, this checks a single id.
	 */
	protected static boolean shown(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Marks the assets as copied, so that only the rings a test writes are listed. */
	protected void skipFirstStart() throws Exception {
		// The marker path is BookMark/ followed by the app_name string, the same path the
		// first-start test expects.
		new File("/sdcard/ThirdRing/BookMark/").mkdirs();
		FileUtil.createFile("/sdcard/ThirdRing/BookMark/"
				+ RuntimeEnvironment.getApplication().getString(R.string.app_name), "");
	}

	@Test
	public void firstStartCopiesTheSamplesOnceAndHasThemScanned() throws Exception {
		List<String> samples = new ArrayList<String>();
		// The expected samples are the .wav names at the asset root. Each one must get exactly one
		// media-store row with its AUDIO path as _data.
		for (String name : RuntimeEnvironment.getApplication().getAssets().list(""))
			if (name.endsWith(".wav"))
				samples.add(name);
		assertFalse(samples.isEmpty());
		Activity main = start("MainActivity");
		assertTrue(new File("/sdcard/ThirdRing/BookMark/"
				+ main.getString(R.string.app_name)).isFile());
		assertEquals(samples.size(), list(main).getAdapter().getCount());
		for (String name : samples) {
			Cursor cursor = main.getContentResolver().query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "_data=?",
					new String[] { AUDIO + name }, null);
			assertEquals(name, 1, cursor.getCount());
			cursor.close();
		}
		// A second start finds the marker and copies nothing again.
		new File(AUDIO + samples.get(0)).delete();
		start("MainActivity");
		assertFalse(new File(AUDIO + samples.get(0)).exists());
	}

	@Test
	public void sevenRingsGivePagesOfFiveAndTwoNewestFirst() throws Exception {
		skipFirstStart();
		// Rings r0 to r6 get sizes 1000 to 1006 and times a minute apart. Newest first, r6.wav
		// (1006 bytes) comes first and r2.wav fifth, which leaves r1.wav and r0.wav for page two.
		for (int i = 0; i < 7; i++)
			ring("r" + i + ".wav", 1000 + i, 1000000000000L + i * 60000L);
		Activity main = start("MainActivity");
		assertEquals(5, list(main).getAdapter().getCount());
		View first = row(main, 0);
		assertEquals("r6.wav", title(first));
		assertEquals("r2.wav", title(row(main, 4)));
		assertEquals(main.getString(R.string.txt_filesize) + OtherUtil.FormatFileSize(1006),
				((TextView) first.findViewById(R.id.tv_ring_size)).getText().toString());
		assertTrue(((TextView) first.findViewById(R.id.tv_ring_length)).getText().toString()
				.startsWith(main.getString(R.string.txt_fileduration)));
		assertFalse(shown(main, R.id.btn_prev));
		assertTrue(shown(main, R.id.btn_next));
		main.findViewById(R.id.btn_next).performClick();
		assertEquals(2, list(main).getAdapter().getCount());
		assertEquals("r0.wav", title(row(main, 1)));
		assertTrue(shown(main, R.id.btn_prev));
		assertFalse(shown(main, R.id.btn_next));
		main.findViewById(R.id.btn_prev).performClick();
		assertEquals("r6.wav", title(row(main, 0)));
	}

	@Test
	public void playThenPauseTogglesTheRowAndThePlayer() throws Exception {
		skipFirstStart();
		final File file = ring("tone.wav", 2000, System.currentTimeMillis());
		final List<MediaPlayer> players = players();
		Activity main = start("MainActivity");
		row(main, 0).findViewById(R.id.btn_play).performClick();
		waitFor("the ring to play", () -> playing(players, file.getPath()) != null);
		View row = row(main, 0);
		assertEquals(View.GONE, row.findViewById(R.id.btn_play).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.btn_pause).getVisibility());
		MediaPlayer player = playing(players, file.getPath());
		row.findViewById(R.id.btn_pause).performClick();
		// There is no idle before this check, so the pause must stop the player within the click
		// itself.
		assertFalse(player.isPlaying());
		assertEquals(View.VISIBLE, row(main, 0).findViewById(R.id.btn_play).getVisibility());
	}

	@Test
	public void aRingThatCannotBePlayedGivesItsRowThePlayButtonBack() throws Exception {
		skipFirstStart();
		File file = ring("broken.wav", 2000, System.currentTimeMillis());
		ShadowMediaPlayer.addException(DataSource.toDataSource(file.getPath()), new IOException("not audio"));
		Activity main = start("MainActivity");
		row(main, 0).findViewById(R.id.btn_play).performClick();
		// Pause shows right after the click, before the failure is handled, so the row must
		// recover afterwards.
		assertEquals(View.VISIBLE, row(main, 0).findViewById(R.id.btn_pause).getVisibility());
		waitFor("the play button back", () -> row(main, 0).findViewById(R.id.btn_play).getVisibility() == View.VISIBLE);
	}

	@Test
	public void readOnlyOrSharedStorageAlertsAndOkCloses() throws Exception {
		skipFirstStart();
		ring("kept.wav", 100, System.currentTimeMillis());
		// Each state starts a fresh MainActivity. Shared storage expects sdcard_shared and
		// read-only storage expects sdcard_readonly. In both, the list stays empty even though
		// kept.wav exists, and OK must finish the activity.
		for (String state : new String[] { Environment.MEDIA_MOUNTED_READ_ONLY,
				Environment.MEDIA_SHARED }) {
			ShadowEnvironment.setExternalStorageState(state);
			Activity main = start("MainActivity");
			AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(main.getString(state.equals(Environment.MEDIA_SHARED)
					? R.string.sdcard_shared : R.string.sdcard_readonly),
					shadowOf(alert).getMessage().toString());
			assertEquals(0, list(main).getAdapter().getCount());
			alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			assertTrue(main.isFinishing());
		}
	}

	@Test
	public void missingStorageAlertsAndStillLoads() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Activity main = start("MainActivity");
		assertEquals(main.getString(R.string.no_sdcard),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Without storage the app falls back to /data, where the samples were copied.
		assertTrue(list(main).getAdapter().getCount() > 0);
		// Unlike the read-only and shared cases, a missing card does not finish the activity.
		assertFalse(main.isFinishing());
	}
}
