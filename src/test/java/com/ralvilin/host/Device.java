package com.ralvilin.host;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.os.Environment;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;

import com.ralvilin.util.FileUtil;

import host.CatalogueServer;
import host.ContactsProvider;
import host.MediaScanner;
import host.MediaStoreProvider;

/**
 * The device the apps run on under Robolectric: storage mounted at /sdcard with a clean ThirdRing
 * folder, the media store, media scanner and contacts stand-ins, media info for MediaPlayer and
 * the catalogue server. Call {@link #setUp()} at the start of every test.
 */
public final class Device {
	private static final File SDCARD = new File("/sdcard");
	private static final int DEFAULT_DURATION_MS = 1000;

	private Device() {
	}

	public static void setUp() {
		Application app = RuntimeEnvironment.getApplication();
		SDCARD.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(SDCARD.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		try {
			FileUtil.delAllFile(SDCARD + "/ThirdRing");
			// The phone's own storage, where the apps fall back to when no card is mounted.
			FileUtil.delAllFile("/data/ThirdRing");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}

		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		app.registerReceiver(new MediaScanner(), MediaScanner.filter(), Context.RECEIVER_EXPORTED);
		ShadowMediaPlayer.setMediaInfoProvider(
				source -> new ShadowMediaPlayer.MediaInfo(durationMs(source), 0));
		CatalogueServer.start();

		addContact(app, "Alice", 1, 5);
		addContact(app, "Bob", 0, 3);
		addContact(app, "Carol", 0, 0);
	}

	private static void addContact(Context context, String name, int starred, int timesContacted) {
		ContentValues values = new ContentValues();
		values.put("display_name", name);
		values.put("starred", starred);
		values.put("times_contacted", timesContacted);
		context.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, values);
	}

	/** The WAV header's duration for .wav paths and URLs, else a fixed small value. */
	private static int durationMs(DataSource source) {
		String path = ReflectionHelpers.getField(source, "dataSource");
		if (!path.toLowerCase().endsWith(".wav")) {
			return DEFAULT_DURATION_MS;
		}
		try (InputStream in = path.startsWith("http") ? new URL(path).openStream() : new FileInputStream(path)) {
			return wavDurationMs(new DataInputStream(in));
		} catch (IOException e) {
			return DEFAULT_DURATION_MS;
		}
	}

	/** Reads the RIFF chunks up to "data": its size over the byte rate from "fmt ". */
	private static int wavDurationMs(DataInputStream in) throws IOException {
		skip(in, 12);
		long byteRate = 0;
		while (true) {
			byte[] id = new byte[4];
			in.readFully(id);
			long size = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
			String chunk = new String(id, "US-ASCII");
			if (chunk.equals("data")) {
				return byteRate > 0 ? (int) (size * 1000 / byteRate) : DEFAULT_DURATION_MS;
			}
			if (chunk.equals("fmt ")) {
				skip(in, 8);
				byteRate = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
				skip(in, size - 12);
			} else {
				skip(in, size);
			}
		}
	}

	private static void skip(DataInputStream in, long n) throws IOException {
		in.readFully(new byte[(int) n]);
	}
}
