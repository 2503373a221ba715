// Stand-in for the device's media scanner: on ACTION_MEDIA_MOUNTED it indexes the audio files under
// the mounted folder that the media store lacks, on ACTION_MEDIA_SCANNER_SCAN_FILE the one file.
package host;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.provider.MediaStore;

import java.io.File;
import java.util.Map;

public class MediaScanner extends BroadcastReceiver {
	private static final Map<String, String> MIME_TYPES = Map.of(
			"mp3", "audio/mpeg",
			"wav", "audio/x-wav",
			"ogg", "application/ogg",
			"m4a", "audio/mp4",
			"aac", "audio/aac",
			"amr", "audio/amr",
			"mid", "audio/midi",
			"midi", "audio/midi");

	/** The broadcasts the scanner listens to: both actions, for file: URIs. */
	public static IntentFilter filter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		filter.addDataScheme("file");
		return filter;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		File file = new File(intent.getData().getPath());
		ContentResolver resolver = context.getContentResolver();
		if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) {
			scanFolder(resolver, file);
		} else if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction())) {
			scanFile(resolver, file, true);
		}
	}

	private static void scanFolder(ContentResolver resolver, File dir) {
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (child.isDirectory()) {
				scanFolder(resolver, child);
			} else {
				scanFile(resolver, child, false);
			}
		}
	}

	/** Inserts a row for an audio file the store lacks; refresh also updates an existing row. */
	private static void scanFile(ContentResolver resolver, File file, boolean refresh) {
		String name = file.getName();
		String mimeType = MIME_TYPES.get(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
		if (mimeType == null || !file.isFile()) {
			return;
		}
		String path = file.getAbsolutePath();
		ContentValues values = new ContentValues();
		// The title keeps the extension. The platform's scanner takes the title from the file's
		// tags, or else from the name without its extension.
		values.put(MediaStore.MediaColumns.TITLE, name);
		values.put(MediaStore.MediaColumns.SIZE, file.length());
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		boolean known;
		try (Cursor c = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
				MediaStore.MediaColumns.DATA + "=?", new String[] { path }, null)) {
			known = c.getCount() > 0;
		}
		if (!known) {
			values.put(MediaStore.MediaColumns.DATA, path);
			// New rows are always music and never ring, alarm or notification. The platform's
			// scanner sets these flags from the file's folder, such as a Ringtones folder.
			values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
			values.put(MediaStore.Audio.Media.IS_RINGTONE, 0);
			values.put(MediaStore.Audio.Media.IS_ALARM, 0);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, 0);
			resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		} else if (refresh) {
			resolver.update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values,
					MediaStore.MediaColumns.DATA + "=?", new String[] { path });
		}
	}
}
