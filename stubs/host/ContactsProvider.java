// Stand-in for the phone's contacts store (authority "com.android.contacts", path contacts[/#]):
// the contact columns the apps list, sort and give a custom ringtone.
package host;

import android.net.Uri;

import java.util.List;

public class ContactsProvider extends TableProvider {
	public ContactsProvider() {
		super("contacts", "display_name TEXT, starred INTEGER NOT NULL DEFAULT 0,"
				+ " custom_ringtone TEXT, times_contacted INTEGER NOT NULL DEFAULT 0,"
				+ " last_time_contacted INTEGER NOT NULL DEFAULT 0");
	}

	/** True for contacts/<id>, false for contacts; other URIs are refused. */
	@Override
	protected boolean isItem(Uri uri) {
		List<String> seg = uri.getPathSegments();
		if (seg.isEmpty() || seg.size() > 2 || !seg.get(0).equals("contacts")) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return seg.size() == 2;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
