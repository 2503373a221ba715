// Stand-in for the phone's media store (authority "media") as the old platform kept it: one audio
// table that takes _data paths, with the flags set as given; deleting a missing row deletes nothing.
package host;

import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public class MediaStoreProvider extends TableProvider {
	public MediaStoreProvider() {
		super("audio", "_data TEXT UNIQUE NOT NULL, title TEXT, _size INTEGER, mime_type TEXT,"
				+ " is_ringtone INTEGER, is_alarm INTEGER, is_notification INTEGER, is_music INTEGER");
	}

	/** True for <volume>/audio/media/<id>, false for <volume>/audio/media; other URIs are refused. */
	@Override
	protected boolean isItem(Uri uri) {
		List<String> seg = uri.getPathSegments();
		boolean known = (seg.size() == 3 || seg.size() == 4)
				&& (seg.get(0).equals("external") || seg.get(0).equals("internal"))
				&& seg.get(1).equals("audio") && seg.get(2).equals("media");
		if (!known) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return seg.size() == 4;
	}

	@Override
	public String getType(Uri uri) {
		if (!isItem(uri)) {
			return "vnd.android.cursor.dir/audio";
		}
		try (Cursor c = query(uri, new String[] { "mime_type" }, null, null, null)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	/** The row's _data file, read-only (how RingtoneManager and players read a ring). */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		if (!isItem(uri)) {
			throw new FileNotFoundException("Not a single row: " + uri);
		}
		String path = null;
		try (Cursor c = query(uri, new String[] { "_data" }, null, null, null)) {
			if (c.moveToFirst()) {
				path = c.getString(0);
			}
		}
		if (path == null) {
			throw new FileNotFoundException("No row for " + uri);
		}
		return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
	}
}
