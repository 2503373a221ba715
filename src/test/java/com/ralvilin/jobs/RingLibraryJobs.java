/*
 * Exercises a category's ring list reached through CatalogueJobs: row contents, paging with two
 * pager pairs, reloading after the catalogue changes, streaming preview and pause, download with
 * the set-as choices, and stopping a held download. Catalogues other than Bells come from many(),
 * which writes the zip the app unpacks. Held downloads block on the pipe at HOLD until the test
 * opens its other end. Streaming tests match players against JINGLE.
 */
package com.ralvilin.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvilin.util.FileUtil;
import com.ralvilin.util.MultiDownloadNew;
import com.ralvilin.util.RingUtil;
import com.solsaren.Xmas.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** A category's ring list (preview, download, set as). */
public abstract class RingLibraryJobs extends AppTest {
	/**
	 * The address the Bells preview and download use for jingle.wav. Tests also make its data
	 * source fail.
	 */
	private static final String JINGLE = "http://localhost:38423/ring/Bells/jingle.wav";
	/** A pipe at the path where MultiDownloadNew joins the parts of the first ring's download. */
	private static final File HOLD = new File("/sdcard/ThirdRing/tmp/jingle.wav.parts");

	static ListView list(Activity rings) {
		return (ListView) rings.findViewById(R.id.lv_rings);
	}

	/**
	 * Binds a fresh row through the adapter with no recycled view, so the row reflects the
	 * adapter's current state.
	 */
	static View row(Activity rings, int position) {
		ListView lv = list(rings);
		return lv.getAdapter().getView(position, null, lv);
	}

	/** The Bells ring list, reached from the app's start. */
	static Activity bells() {
		return CatalogueJobs.open(CatalogueJobs.more(), "Bells");
	}

	/**
	 * Returns true when any one of the ids is visible. It returns false for no ids or when all are
	 * hidden, so assertFalse over several ids checks that none shows.
	 */
	private static boolean shown(Activity activity, int... ids) {
		for (int id : ids)
			if (activity.findViewById(id).getVisibility() == View.VISIBLE)
				return true;
		return false;
	}

	@Test
	public void bellsListsItsRingsWithSizeAndLengthOnOnePage() {
		Activity rings = bells();
		assertEquals(2, list(rings).getAdapter().getCount());
		View row = row(rings, 0);
		assertEquals("jingle.wav", RingListJobs.title(row));
		assertEquals(rings.getString(R.string.txt_filesize) + ": 8kb",
				((TextView) row.findViewById(R.id.tv_ring_size)).getText().toString());
		assertEquals(rings.getString(R.string.txt_fileduration) + ": 1s",
				((TextView) row.findViewById(R.id.tv_ring_length)).getText().toString());
		assertEquals("sleigh.wav", RingListJobs.title(row(rings, 1)));
		// Two rings fit on one page, so none of the four buttons of either pager pair may show.
		assertFalse(shown(rings, R.id.btn_prev, R.id.btn_next, R.id.btn_prev1, R.id.btn_next1));
	}

	/**
	 * Writes the catalogue zip with one category, Many, of the given number of rings, and clears
	 * the copies unpacked from the last one, as the app's start does before it fetches a new zip.
	 */
	private static void many(int count) throws IOException {
		FileUtil.delAllFile(RingUtil.getTempPath() + "ringtone_xml");
		StringBuilder many = new StringBuilder("<List>\n");
		// Each of count items is a ring named r0.wav upward, so a count of 11 gives r0.wav to
		// r10.wav.
		for (int i = 0; i < count; i++)
			many.append("<Item><name>r" + i + ".wav</name><Type>File</Type><FileSize>1</FileSize>"
					+ "<Duration>1</Duration></Item>\n");
		new File(RingUtil.getTempPath()).mkdirs();
		// The top index names category Many with FileSum set to count, and Many's own index lists
		// the rings. For a count of 0, the list is empty and FileSum is 0.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(RingUtil.getZipFilePath()))) {
			zip.putNextEntry(new ZipEntry("ringtone_xml/index1.xml"));
			zip.write(("<Item><name>Many</name><FileSum>" + count + "</FileSum></Item>\n").getBytes());
			zip.putNextEntry(new ZipEntry("ringtone_xml/Many/index1.xml"));
			zip.write(many.append("</List>\n").toString().getBytes());
		}
	}

	@Test
	public void elevenRingsGiveAPageOfTenAndOneWithBothPagers() throws Exception {
		Activity main = CatalogueJobs.main();
		// More fetches the zip only when none is there: this one has a category of eleven rings.
		many(11);
		Activity rings = CatalogueJobs.open(follow(CatalogueJobs.tapMore(main)), "Many");
		// Each pass pages with one pair, so both pairs are checked. Eleven rings give ten on page
		// one and r10.wav alone on page two, and prev returns to r0.wav before the next pass.
		for (int[] pager : new int[][] { { R.id.btn_next, R.id.btn_prev }, { R.id.btn_next1, R.id.btn_prev1 } }) {
			assertEquals(10, list(rings).getAdapter().getCount());
			assertEquals("r9.wav", RingListJobs.title(row(rings, 9)));
			assertFalse(shown(rings, R.id.btn_prev, R.id.btn_prev1));
			assertTrue(shown(rings, R.id.btn_next) && shown(rings, R.id.btn_next1));
			rings.findViewById(pager[0]).performClick();
			assertEquals(1, list(rings).getAdapter().getCount());
			assertEquals("r10.wav", RingListJobs.title(row(rings, 0)));
			assertTrue(shown(rings, R.id.btn_prev) && shown(rings, R.id.btn_prev1));
			assertFalse(shown(rings, R.id.btn_next, R.id.btn_next1));
			rings.findViewById(pager[1]).performClick();
			assertEquals("r0.wav", RingListJobs.title(row(rings, 0)));
		}
	}

	@Test
	public void aCategoryFoundEmptyOnAReturnListsItsRingsOnceTheyAreBack() throws Exception {
		Activity main = CatalogueJobs.main();
		many(1);
		Activity rings = CatalogueJobs.open(follow(CatalogueJobs.tapMore(main)), "Many");
		// One ring, then none, then one again. At each return, the list must follow the zip as it
		// stands, dropping to zero and growing back to r0.wav.
		many(0);
		leaveAndReturn(rings);
		assertEquals(0, list(rings).getAdapter().getCount());
		many(1);
		leaveAndReturn(rings);
		assertEquals(1, list(rings).getAdapter().getCount());
		assertEquals("r0.wav", RingListJobs.title(row(rings, 0)));
	}

	@Test
	public void playStreamsTheRingPauseStopsItAndBackStopsItAndCloses() {
		List<MediaPlayer> players = players();
		Activity rings = bells();
		// In the first round, the test plays and then pauses, and the row swaps back to Play. In
		// the second, it plays again so that Back meets a playing ring, which must end with
		// nothing playing JINGLE and the activity finishing.
		for (int i = 0; i < 2; i++) {
			row(rings, 0).findViewById(R.id.btn_play).performClick();
			waitFor("the ring to play", () -> playing(players, JINGLE) != null);
			assertEquals(View.VISIBLE, row(rings, 0).findViewById(R.id.btn_pause).getVisibility());
			if (i == 0) {
				MediaPlayer player = playing(players, JINGLE);
				row(rings, 0).findViewById(R.id.btn_pause).performClick();
				idle();
				assertFalse(player.isPlaying());
				assertEquals(View.VISIBLE, row(rings, 0).findViewById(R.id.btn_play).getVisibility());
			}
		}
		pressBack(rings);
		assertNull(playing(players, JINGLE));
		assertTrue(rings.isFinishing());
	}

	/** Presses and lets go of the Back key. */
	private static void pressBack(Activity rings) {
		// Both halves are needed, because an activity treats Back as a full press: it tracks the
		// press on the down event and acts on the up.
		rings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		rings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** Leaves the screen and comes back to it. */
	private static void leaveAndReturn(Activity rings) {
		// Runs the stop-and-restart callbacks in lifecycle order without destroying the activity.
		Instrumentation host = ShadowInstrumentation.getInstrumentation();
		host.callActivityOnPause(rings);
		host.callActivityOnStop(rings);
		host.callActivityOnRestart(rings);
		host.callActivityOnStart(rings);
		host.callActivityOnResume(rings);
	}

	@Test
	public void aRingPausedBeforeLeavingPlaysAgainOnReturn() {
		List<MediaPlayer> players = players();
		Activity rings = bells();
		// As on a phone, a player used in the wrong state fails instead of playing.
		for (MediaPlayer player : players)
			shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		row(rings, 0).findViewById(R.id.btn_play).performClick();
		waitFor("the ring to play", () -> playing(players, JINGLE) != null);
		row(rings, 0).findViewById(R.id.btn_pause).performClick();
		idle();
		leaveAndReturn(rings);
		// The player was paused across onStop and onRestart. With EMULATE set, this wait passes
		// only if the play on return uses a player in a state it can start from.
		row(rings, 0).findViewById(R.id.btn_play).performClick();
		waitFor("the ring to play again", () -> playing(players, JINGLE) != null);
	}

	@Test
	public void leavingAndBackingOutBeforeAnyRingPlayedStopsNoIdlePlayer() {
		Activity rings = bells();
		// Nothing has played, so the leave and Back paths run with no started player, and the
		// screen must still finish.
		leaveAndReturn(rings);
		pressBack(rings);
		assertTrue(rings.isFinishing());
	}

	@Test
	public void aRingThatCannotBeStreamedGivesItsRowThePlayButtonBack() {
		// Makes setting JINGLE as a data source throw this IOException, so the tap on Play fails.
		ShadowMediaPlayer.addException(DataSource.toDataSource(JINGLE), new IOException("unreachable"));
		Activity rings = bells();
		row(rings, 0).findViewById(R.id.btn_play).performClick();
		waitFor("the play button back", () -> row(rings, 0).findViewById(R.id.btn_play).getVisibility() == View.VISIBLE);
	}

	/**
	 * Clicks the item whose text equals the label's string, then idles so the chosen action runs.
	 * A label missing from the dialog fails the test.
	 */
	private static void choose(AlertDialog dialog, int label) {
		CharSequence[] items = shadowOf(dialog).getItems();
		for (int i = 0; i < items.length; i++)
			if (items[i].toString().equals(RuntimeEnvironment.getApplication().getString(label))) {
				shadowOf(dialog).clickOnItem(i);
				idle();
				return;
			}
		throw new AssertionError("no item " + label);
	}

	/**
	 * Reads the DATA column of the first row the URI names. An empty cursor fails with the URI as
	 * the message, and the cursor closes either way.
	 */
	private static String dataOf(Uri uri) {
		try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri,
				new String[] { MediaStore.MediaColumns.DATA }, null, null, null)) {
			assertTrue(uri.toString(), cursor.moveToFirst());
			return cursor.getString(0);
		}
	}

	@Test
	public void downloadSavesTheServersBytesAndTheChoiceSetsTheRing() throws Exception {
		Activity rings = bells();
		// The first start scans the copied samples one by one; only the download's scans count.
		shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
		// Dialogs shown before this point are skipped, so only the download's dialogs are checked
		// for a progress dialog that was shown and is now hidden.
		int before = ShadowDialog.getShownDialogs().size();
		row(rings, 0).findViewById(R.id.btn_download).performClick();
		AlertDialog choice = setAsDialog();
		boolean progress = false;
		for (Dialog dialog : ShadowDialog.getShownDialogs().subList(before, ShadowDialog.getShownDialogs().size()))
			progress |= dialog instanceof ProgressDialog && !dialog.isShowing();
		assertTrue("the progress dialog came and went", progress);
		// The saved file must match, byte for byte, the stub under stubs/catalogue at JINGLE's
		// path.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/catalogue/ring/Bells/jingle.wav")),
				Files.readAllBytes(Paths.get(AUDIO + "jingle.wav")));
		// findFirst().get() fails if no scan broadcast was sent after the clear.
		Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())).findFirst().get();
		assertEquals("file://" + AUDIO + "jingle.wav", scan.getDataString());
		// Each row pairs a Settings.System key with the subfolder of AUDIO that its copy goes to.
		// For example, the Alarm choice must point ALARM_ALERT at a store row whose DATA is AUDIO
		// + Alarm/jingle.wav.
		String[][] kinds = { { Settings.System.RINGTONE, "Ringtone" },
				{ Settings.System.ALARM_ALERT, "Alarm" }, { Settings.System.NOTIFICATION_SOUND, "Notification" } };
		int[] labels = { R.string.menu_ringtone, R.string.menu_alarm, R.string.menu_notification };
		for (int i = 0; i < kinds.length; i++) {
			choose(choice, labels[i]);
			assertEquals(AUDIO + kinds[i][1] + "/jingle.wav", dataOf(Uri.parse(
					Settings.System.getString(rings.getContentResolver(), kinds[i][0]))));
		}
		// The contact choice must open the picker with the downloaded file itself, not a folder
		// copy.
		choose(choice, R.string.menu_contact_ring);
		Activity pick = follow(rings);
		assertEquals("ChooseContactActivity", pick.getClass().getSimpleName());
		assertEquals(AUDIO + "jingle.wav", dataOf(pick.getIntent().getData()));
	}

	/** The one download running. */
	private static Thread download() {
		// Scans every live thread. A second MultiDownloadNew fails the assertion, and null is
		// returned when none runs.
		Thread found = null;
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread instanceof MultiDownloadNew) {
				assertNull(found);
				found = thread;
			}
		return found;
	}

	/**
	 * Starts the first ring's download and returns its thread. The pipe at HOLD holds the download
	 * there until the test opens it.
	 */
	private static Thread heldDownload(Activity rings) throws Exception {
		// mkfifo must exit with 0, and it fails if HOLD already exists.
		assertEquals(0, new ProcessBuilder("mkfifo", HOLD.getPath()).start().waitFor());
		row(rings, 0).findViewById(R.id.btn_download).performClick();
		waitFor("the progress dialog", () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
				&& ShadowDialog.getLatestDialog().isShowing());
		return download();
	}

	/** The dialog's Cancel during a download leaves no file. */
	@Test
	public void cancelDuringADownloadStopsItLeavingNoFile() throws Exception {
		Activity rings = bells();
		Thread download = heldDownload(rings);
		((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Opening HOLD for read and write does not wait for the other end, so the held thread can
		// go on. Closing the file right away ends the pipe, and join waits up to 10 s.
		try (RandomAccessFile release = new RandomAccessFile(HOLD, "rw")) {
			download.join(10000);
		}
		assertFalse(download.isAlive());
		assertFalse(new File(AUDIO + "jingle.wav").exists());
	}

	@Test
	public void backDuringADownloadStopsItAndItsProgressForGood() throws Exception {
		Activity rings = bells();
		Thread download = heldDownload(rings);
		// Kept before Back, because a later dialog would replace the latest one.
		Dialog progress = ShadowDialog.getLatestDialog();
		pressBack(rings);
		ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(rings);
		try (RandomAccessFile release = new RandomAccessFile(HOLD, "rw")) {
			download.join(10000);
		}
		// Past a few of the progress poll's 200 ms rounds.
		Thread.sleep(1000);
		idle();
		// The dialog must stay hidden after the polls have had time to run.
		assertFalse(progress.isShowing());
		assertFalse(new File(AUDIO + "jingle.wav").exists());
	}
}
