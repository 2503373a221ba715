/*
 * Drives the web library that MainActivity's Search button starts. Searches arrive as new
 * ACTION_SEARCH intents on the controller kept in library, and page actions are replayed by
 * calling the WebView's apkshare bridge on a separate looper thread. Download tests wait for the
 * set-as choices, then check the saved bytes and the chosen default or the contact picker. The
 * held tests point the download at a local server that answers plain requests at once but blocks
 * range requests until a latch opens, so Cancel or Back lands mid-download.
 */
package com.ralvilin.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;

import com.ralvilin.util.MultiDownloadNew;
import com.solsaren.Xmas.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The web library (store page, page downloads and previews, links, search). */
public abstract class WebLibraryJobs extends AppTest {
	private static final String RING = "Bells/jingle.wav";
	/**
	 * Set by library(). search() delivers its intents through this controller, so library() must
	 * run first.
	 */
	private ActivityController<? extends Activity> library;

	/** MainActivity's Search button opens the library (singleTop, so searches come back to it). */
	@SuppressWarnings("unchecked")
	protected Activity library() throws Exception {
		Activity main = start("MainActivity");
		main.findViewById(R.id.btn_search).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEARCH, intent.getAction());
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP,
				main.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode);
		// The class named by the started intent is loaded and built with that same intent, so the
		// library starts exactly as Search launched it.
		library = Robolectric.buildActivity((Class<? extends Activity>) Class
				.forName(intent.getComponent().getClassName()), intent).setup();
		return library.get();
	}

	/** The search box's submitted query, as the system hands it to the library. */
	protected void search(String query) {
		library.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
		// Lets the main looper run the work that the new intent posts.
		idle();
	}

	protected static WebView web(Activity lib) {
		return (WebView) lib.findViewById(R.id.mylibraryweb);
	}

	protected static String ringUrl(Activity lib) {
		return lib.getString(R.string.url_root) + "/" + RING;
	}

	/** Calls the page's apkshare bridge, as its links do: script reaches annotated methods only. */
	protected static void bridge(Activity lib, String method, String url) throws Exception {
		// The bridge is looked up by its registered name. Reflection asks for a public method
		// taking one String, and the annotation check rejects methods a page could not call.
		Object apkshare = shadowOf(web(lib)).getJavascriptInterface("apkshare");
		Method m = apkshare.getClass().getMethod(method, String.class);
		assertTrue(method, m.isAnnotationPresent(JavascriptInterface.class));
		// Lets invoke succeed even when the bridge's own class is not public.
		m.setAccessible(true);
		// A page's script reaches the bridge on the WebView's own looper thread, not the main one.
		HandlerThread javaBridge = new HandlerThread("JavaBridge");
		javaBridge.start();
		// The one-slot array and the latch carry the call's exception and its completion back to
		// the test thread. The test thread blocks until the call ends, then rethrows what it
		// threw.
		Exception[] thrown = new Exception[1];
		CountDownLatch called = new CountDownLatch(1);
		new Handler(javaBridge.getLooper()).post(() -> {
			try {
				m.invoke(apkshare, url);
			} catch (Exception e) {
				thrown[0] = e;
			}
			called.countDown();
		});
		called.await();
		// quitSafely still runs messages already due on the bridge looper before it stops.
		javaBridge.quitSafely();
		if (thrown[0] != null)
			throw thrown[0];
		// Runs what the bridge call posted to the main looper.
		idle();
	}

	/** The download's progress dialog, once shown. */
	protected static ProgressDialog progress() {
		// The download's dialog is recognised by a message starting with Loading, as in Loading
		// 0%. Other progress dialogs are passed over, and null means none has shown yet.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof ProgressDialog && String.valueOf(
					shadowOf((ProgressDialog) dialog).getMessage()).startsWith("Loading"))
				return (ProgressDialog) dialog;
		return null;
	}

	/** Downloads the ring through the bridge and waits for the set-as choices. */
	protected AlertDialog download(Activity lib) throws Exception {
		bridge(lib, "download", ringUrl(lib));
		AlertDialog choices = setAsDialog();
		// By the time the choices show, the progress dialog must already be hidden.
		assertFalse(progress().isShowing());
		return choices;
	}

	@Test
	public void searchLoadsTheQueryAndTheStoreLinkStaysInside() throws Exception {
		Activity lib = library();
		WebView web = web(lib);
		assertTrue(web.getSettings().getJavaScriptEnabled());
		assertNotNull(shadowOf(web).getJavascriptInterface("apkshare"));
		search("jingle");
		assertEquals(lib.getString(R.string.search_root) + "jingle", shadowOf(web).getLastLoadedUrl());
		// The results page links to the store page, which opens inside the library.
		String store = lib.getString(R.string.more_ring);
		// A true result means the client handled the link itself. Here it must have loaded the
		// link in the same WebView and started no activity.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, store));
		assertEquals(store, shadowOf(web).getLastLoadedUrl());
		assertNull(shadowOf(lib).getNextStartedActivity());
	}

	@Test
	public void aSearchStartedWithAQueryLoadsItsEncodedResults() {
		Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "jingle bells");
		Activity lib = Robolectric.buildActivity(activityClass("MyLibrary"), intent).setup().get();
		idle();
		assertEquals(lib.getString(R.string.search_root) + "jingle%20bells", shadowOf(web(lib)).getLastLoadedUrl());
	}

	@Test
	public void offDomainLinkOpensOutsideAndRefreshReloads() throws Exception {
		Activity lib = library();
		search("bell");
		WebView web = web(lib);
		// Another host, though the address holds the site's domain text.
		String link = "http://example.com/" + lib.getString(R.string.txt_domain) + "/rings.html";
		// This time the client must hand the link to an ACTION_VIEW activity and leave the WebView
		// on the search page.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
		Intent out = shadowOf(lib).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, out.getAction());
		assertEquals(Uri.parse(link), out.getData());
		assertEquals(lib.getString(R.string.search_root) + "bell", shadowOf(web).getLastLoadedUrl());
		RoboMenu menu = new RoboMenu(lib);
		lib.onCreateOptionsMenu(menu);
		// Refresh is the first menu item, and selecting it must reload the WebView exactly once.
		MenuItem refresh = menu.getItem(0);
		assertEquals(lib.getString(R.string.menu_refresh), refresh.getTitle().toString());
		lib.onOptionsItemSelected(refresh);
		assertEquals(1, shadowOf(web).getReloadInvocations());
	}

	@Test
	public void pageDownloadSavesTheRingAndRingtoneSetsTheDefault() throws Exception {
		Activity lib = library();
		search("jingle");
		AlertDialog choices = download(lib);
		assertEquals(lib.getString(R.string.tip_download_end), ShadowToast.getTextOfLatestToast());
		// The stub under stubs/catalogue for RING. The saved file and the ringtone copy must both
		// equal it byte for byte.
		byte[] served = Files.readAllBytes(Paths.get("stubs/catalogue/ring/" + RING));
		assertArrayEquals(served, Files.readAllBytes(Paths.get(AUDIO + "jingle.wav")));
		assertArrayEquals(new CharSequence[] { lib.getString(R.string.menu_ringtone),
				lib.getString(R.string.menu_alarm), lib.getString(R.string.menu_notification),
				lib.getString(R.string.menu_contact_ring) }, shadowOf(choices).getItems());
		// Item 0 is Ringtone, so the default ringtone URI must lead to the store row for AUDIO +
		// Ringtone/jingle.wav.
		shadowOf(choices).clickOnItem(0);
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(lib, RingtoneManager.TYPE_RINGTONE);
		Cursor c = lib.getContentResolver().query(uri, null, null, null, null);
		assertTrue(c.moveToFirst());
		String copy = c.getString(c.getColumnIndex(MediaStore.MediaColumns.DATA));
		c.close();
		assertEquals(AUDIO + "Ringtone/jingle.wav", copy);
		assertArrayEquals(served, Files.readAllBytes(Paths.get(copy)));
	}

	@Test
	public void contactRingtoneAfterADownloadOpensThePickerWithTheRing() throws Exception {
		Activity lib = library();
		search("jingle");
		AlertDialog choices = download(lib);
		// The downloaded file's media-store id is read first, so the picker's data can be compared
		// with the content URI built from that id.
		Cursor c = lib.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				null, "_data=?", new String[] { AUDIO + "jingle.wav" }, null);
		assertTrue(c.moveToFirst());
		long id = c.getLong(c.getColumnIndex(MediaStore.MediaColumns._ID));
		c.close();
		// Item 3 is the contact choice, which must start ChooseContactActivity.
		shadowOf(choices).clickOnItem(3);
		Intent pick = shadowOf(lib).getNextStartedActivity();
		assertEquals(activityClass("ChooseContactActivity").getName(), pick.getComponent().getClassName());
		assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id),
				pick.getData());
	}

	@Test
	public void pagePreviewPlaysTheRingAndStopStopsIt() throws Exception {
		List<MediaPlayer> players = players();
		Activity lib = library();
		search("jingle");
		String url = ringUrl(lib);
		bridge(lib, "audit", url);
		// The preview plays the ring's URL.
		waitFor("the preview", () -> playing(players, url) != null);
		MediaPlayer player = playing(players, url);
		// The latest dialog is the streaming dialog, and its Stop button must stop the player
		// found above.
		Dialog streaming = ShadowDialog.getLatestDialog();
		assertEquals(lib.getString(R.string.mStreaming_title), shadowOf(streaming).getTitle().toString());
		press(streaming, lib.getString(R.string.stop));
		assertFalse(player.isPlaying());
	}

	@Test
	public void leavingBeforeAnyPreviewAndComingBackStillPreviews() throws Exception {
		List<MediaPlayer> players = players();
		Activity lib = library();
		// A full pause-through-resume cycle before any preview must not keep the later preview
		// from playing.
		library.pause().stop().restart().start().resume();
		search("jingle");
		bridge(lib, "audit", ringUrl(lib));
		waitFor("the preview", () -> playing(players, ringUrl(lib)) != null);
	}

	@Test
	public void cancelStopsTheDownloadAndOffersNothing() throws Exception {
		// The latch opens only after Cancel, so the server holds every range request until then.
		CountDownLatch cancelled = new CountDownLatch(1);
		try (ServerSocket server = heldServer(cancelled)) {
			Activity lib = library();
			Dialog progress = heldDownload(lib, server);
			press(progress, lib.getString(R.string.btn_cancel));
			cancelled.countDown();
			settle();
			assertFalse(progress.isShowing());
			// ProgressDialog is an AlertDialog, so its still being the latest one means no set-as
			// choices were shown afterwards.
			assertSame(progress, ShadowAlertDialog.getLatestAlertDialog());
			assertFalse(new File(AUDIO + "held.wav").exists());
		}
	}

	@Test
	public void backDuringADownloadStopsItAndItsProgressForGood() throws Exception {
		CountDownLatch cancelled = new CountDownLatch(1);
		try (ServerSocket server = heldServer(cancelled)) {
			Activity lib = library();
			Dialog progress = heldDownload(lib, server);
			lib.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			cancelled.countDown();
			settle();
			assertFalse(progress.isShowing());
			assertFalse(new File(AUDIO + "held.wav").exists());
		}
	}

	/** A server for a 30000-byte ring that holds its parts back until the latch opens. */
	private static ServerSocket heldServer(CountDownLatch cancelled) throws IOException {
		byte[] ring = new byte[30000];
		// Port 0 takes a free port on the loopback address, with a backlog of 50.
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(() -> {
			try {
				// Accepts connections until the socket closes, when accept throws and the thread
				// ends. Each connection is answered on its own daemon thread, so a held range does
				// not block other connections.
				while (true) {
					Socket socket = server.accept();
					Thread part = new Thread(() -> answer(socket, ring, cancelled));
					part.setDaemon(true);
					part.start();
				}
			} catch (IOException closed) {
			}
		});
		accept.setDaemon(true);
		accept.start();
		return server;
	}

	/** Starts the held ring's download from a search page and gives its progress dialog. */
	private Dialog heldDownload(Activity lib, ServerSocket server) throws Exception {
		search("held");
		bridge(lib, "download", "http://127.0.0.1:" + server.getLocalPort() + "/held.wav");
		// Loading 0% shows that the download has started and that none of its held ranges has been
		// answered yet.
		waitFor("the progress", () -> progress() != null
				&& "Loading 0%".equals(shadowOf(progress()).getMessage().toString()));
		return progress();
	}

	/** Waits for the download threads to end and for the progress polls to stop. */
	private static void settle() {
		waitFor("the download to end", () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t instanceof MultiDownloadNew));
		// Another 500 ms of wall clock after the threads end gives the progress polls time to run.
		long settled = System.currentTimeMillis() + 500;
		waitFor("the progress to settle", () -> System.currentTimeMillis() > settled);
	}

	/** Gives the length at once and holds every part of the file back until the Cancel. */
	private static void answer(Socket s, byte[] ring, CountDownLatch cancelled) {
		try (Socket socket = s) {
			BufferedReader in = new BufferedReader(
					new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
			// These defaults cover the whole ring, from byte 0 to 29999, for a request with no
			// Range header.
			int from = 0;
			int to = ring.length - 1;
			String line;
			while ((line = in.readLine()) != null && !line.isEmpty())
				if (line.toLowerCase().startsWith("range: bytes=")) {
					cancelled.await();
					String[] range = line.substring(13).split("-");
					from = Integer.parseInt(range[0]);
					to = Integer.parseInt(range[1]);
				}
			// A range short of the whole ring gets 206 and the whole ring gets 200, with a
			// Content-Length of to - from + 1, which is 10000 for the range above.
			socket.getOutputStream().write(("HTTP/1.1 " + (from > 0 || to < ring.length - 1 ? "206" : "200")
					+ " OK\r\nContent-Length: " + (to - from + 1) + "\r\nConnection: close\r\n\r\n")
					.getBytes(StandardCharsets.ISO_8859_1));
			socket.getOutputStream().write(ring, from, to - from + 1);
		} catch (Exception e) {
		}
	}

	/** Clicks the dialog's button with the given label, whichever slot the app put it in. */
	protected static void press(Dialog dialog, String label) {
		// Tries each slot from BUTTON_NEUTRAL up to BUTTON_POSITIVE, that is -3 to -1, and skips
		// slots with no button.
		for (int which = DialogInterface.BUTTON_NEUTRAL; which <= DialogInterface.BUTTON_POSITIVE; which++) {
			Button button = ((AlertDialog) dialog).getButton(which);
			if (button != null && label.equals(button.getText().toString())) {
				button.performClick();
				idle();
				return;
			}
		}
		throw new AssertionError("no button " + label);
	}
}
