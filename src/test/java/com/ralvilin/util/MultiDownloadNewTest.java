package com.ralvilin.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralvilin.host.AppRunner;
import com.ralvilin.host.Device;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The rules of MultiDownloadNew and its Download parts that the ring list and the library rest on. */
@RunWith(AppRunner.class)
public class MultiDownloadNewTest {
	private static final String TMP = "/sdcard/ThirdRing/tmp/";
	private static final String DEST = "/sdcard/ThirdRing/Audio/sleigh.wav";

	private byte[] body;
	private HttpServer server;
	/** A held request counts held down, then waits for release. */
	private volatile CountDownLatch held = new CountDownLatch(1);
	private volatile CountDownLatch release = new CountDownLatch(1);

	/**
	 * Serves the ring at any path with Range, but at /plain ignoring Range (as some servers do);
	 * /hold/length and /hold/last hold the length request or the last part until released.
	 */
	@Before
	public void setUp() throws Exception {
		Device.setUp();
		body = Files.readAllBytes(Paths.get("stubs/catalogue/ring/Bells/sleigh.wav"));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::serve);
		server.start();
	}

	@After
	public void tearDown() {
		release.countDown();
		server.stop(0);
	}

	private void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String range = ex.getRequestHeaders().getFirst("Range");
		int from = 0;
		int to = body.length - 1;
		if (range != null && !path.equals("/plain")) {
			String[] ends = range.substring(6).split("-");
			from = Integer.parseInt(ends[0]);
			to = Integer.parseInt(ends[1]);
		}
		if (path.equals("/hold/" + (range == null ? "length" : to == body.length - 1 ? "last" : ""))) {
			held.countDown();
			try {
				release.await();
			} catch (InterruptedException e) {
				return;
			}
		}
		ex.sendResponseHeaders(from == 0 && to == body.length - 1 ? 200 : 206, to - from + 1);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body, from, to - from + 1);
		}
	}

	private String url(String path) {
		return "http://localhost:" + server.getAddress().getPort() + path;
	}

	private static MultiDownloadNew start(String url) {
		MultiDownloadNew download = new MultiDownloadNew(3, url, DEST, TMP);
		download.start();
		return download;
	}

	/** Joins the download, checking on the way that 100 only ever comes with the whole file. */
	private int finish(MultiDownloadNew download) throws Exception {
		while (download.isAlive()) {
			if (download.getPercntInt() == 100)
				assertArrayEquals(body, Files.readAllBytes(Paths.get(DEST)));
			download.join(5);
		}
		return download.getPercntInt();
	}

	private static void assertNoFileLeft() {
		assertFalse(new File(DEST).exists());
		assertEquals(0, new File(TMP).list().length);
	}

	@Test
	public void aDownloadGivesTheServersBytesAndReports100OnlyThen() throws Exception {
		MultiDownloadNew download = start(url("/hold/last"));
		assertTrue(held.await(10, TimeUnit.SECONDS));
		Thread.sleep(200);
		// The first two parts are in, the last is held: no file yet, and less than 100.
		assertTrue(download.getPercntInt() < 100);
		assertFalse(new File(DEST).exists());
		release.countDown();
		assertEquals(100, finish(download));
		assertArrayEquals(body, Files.readAllBytes(Paths.get(DEST)));
		assertEquals(0, new File(TMP).list().length);
	}

	@Test
	public void stopRunEndsTheRunLeavingNoFileAndNever100() throws Exception {
		// Stopped while its length is asked (it comes after the stop), or while a part hangs.
		for (boolean early : new boolean[] { true, false }) {
			Device.setUp();
			held = new CountDownLatch(1);
			release = new CountDownLatch(1);
			MultiDownloadNew download = start(url(early ? "/hold/length" : "/hold/last"));
			assertTrue(held.await(10, TimeUnit.SECONDS));
			download.stopRun();
			if (early)
				release.countDown();
			download.join(5000);
			assertFalse(download.isAlive());
			assertTrue(download.getPercntInt() < 100);
			assertNoFileLeft();
			release.countDown();
		}
	}

	@Test
	public void aFailedDownloadLeavesNoFileAndNever100() throws Exception {
		// A missing ring (the 404 page has a length of its own), and a server that sends the whole
		// ring to every part.
		for (String url : new String[] { "http://localhost:38423/ring/Bells/none.wav", url("/plain") }) {
			Device.setUp();
			assertTrue(url, finish(start(url)) < 100);
			assertNoFileLeft();
		}
	}

	@Test
	public void aPausedDownloadWaitsAndFinishesTheFileOnceResumed() throws Exception {
		Download download = new Download(0, url("/"), DEST);
		download.runIntercept(true);
		download.start();
		Thread.sleep(1000);
		assertTrue(download.isFlag());
		assertTrue(download.getPercent() < 100);
		download.runIntercept(false);
		download.join(10000);
		assertEquals(100, (int) download.getPercent());
		assertArrayEquals(body, Files.readAllBytes(Paths.get(DEST)));
	}
}
