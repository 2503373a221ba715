/*
 * Tests setting a ring as a contact's ringtone. The popup on MainActivity's first row starts
 * ChooseContactActivity with the ring's media store URI. The picker then lists, filters and
 * updates the contacts from Device's set-up, plus any the test adds. Each test starts from
 * Device.setUp's clean storage and its three contacts.
 */
package com.ralvilin.jobs;

import static com.ralvilin.jobs.SetAsJobs.popup;
import static com.ralvilin.jobs.SetAsJobs.tap;
import static com.ralvilin.jobs.SetAsJobs.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.TextView;

import com.solsaren.Xmas.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** A ring as a contact's ringtone, from MainActivity's popup through the picker. */
public abstract class ContactJobs extends AppTest {
	/**
	 * Runs pending main-looper work first, so a filter typed just before has reached the list.
	 * Then reads the display name of each row the list holds as a child view, top to bottom.
	 */
	private static List<String> names(ListActivity picker) {
		idle();
		ListView lv = picker.getListView();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < lv.getChildCount(); i++)
			names.add(((TextView) lv.getChildAt(i).findViewById(R.id.row_display_name)).getText()
					.toString());
		return names;
	}

	@Test
	public void pickerListsStarredFirstFiltersAndGivesTheTappedContactTheRing() {
		// Dale is starred with no times_contacted, joining Alice among the starred, beside the
		// set-up's Bob and Carol.
		ContentValues dale = new ContentValues();
		dale.put("display_name", "Dale");
		dale.put("starred", 1);
		Activity main = start("MainActivity");
		// Dale's row id, parsed from the inserted URI, is passed by the tap at the end.
		long daleId = ContentUris.parseId(
				main.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, dale));
		String path = AUDIO + title(main, 0);
		tap(popup(main, 0), R.string.menu_contact_ring);
		ListActivity picker = follow(main);
		assertEquals(activityClass("ChooseContactActivity"), picker.getClass());
		// The picker gets the ring as a media store URI, and that row's _data must be the file
		// named in row 0.
		Uri ring = picker.getIntent().getData();
		Cursor row = main.getContentResolver().query(ring, null, null, null, null);
		row.moveToFirst();
		assertEquals(path, row.getString(row.getColumnIndex("_data")));
		// Starred Alice and Dale come before the unstarred Bob and Carol.
		assertEquals(Arrays.asList("Alice", "Dale", "Bob", "Carol"), names(picker));
		((TextView) picker.findViewById(R.id.search_filter)).setText("a");
		// The filter a matches regardless of case and position: Alice, Dale and Carol each hold an
		// a, Bob none, and the starred-first order stays.
		assertEquals(Arrays.asList("Alice", "Dale", "Carol"), names(picker));
		// As with a key press, the row id is passed as known, not read through the adapter (which
		// would move its cursor to the row).
		ListView lv = picker.getListView();
		lv.performItemClick(lv.getChildAt(1), 1, daleId);
		assertEquals(picker.getString(R.string.success_contact_ringtone) + " Dale",
				ShadowToast.getTextOfLatestToast());
		Cursor contacts = main.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
				new String[] { "display_name", "custom_ringtone" }, null, null, null);
		// Only Dale gets the ring's URI as custom_ringtone; every other contact's stays null, and
		// the name serves as the failure message.
		while (contacts.moveToNext())
			assertEquals(contacts.getString(0), contacts.getString(0).equals("Dale")
					? ring.toString() : null, contacts.getString(1));
	}

	@Test
	public void filteringLeavesNoClosedCursorForTheScreenToRequeryOnReturn() {
		Activity main = start("MainActivity");
		tap(popup(main, 0), R.string.menu_contact_ring);
		ListActivity picker = follow(main);
		((TextView) picker.findViewById(R.id.search_filter)).setText("a");
		// A screen that comes back from being stopped requeries every cursor it manages.
		for (Cursor cursor : shadowOf(picker).getManagedCursors())
			assertFalse(cursor.isClosed());
	}

	@Test
	public void mntPathIsLookedUpFirstAndAnUnknownFileAsksToTryAgain() {
		Activity main = start("MainActivity");
		String path = AUDIO + title(main, 0);
		ContentValues mnt = new ContentValues();
		// For the path /sdcard/ThirdRing/Audio/x, this row holds /mnt/sdcard/ThirdRing/Audio/x.
		mnt.put("_data", "/mnt" + path);
		Uri mntRow = main.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				mnt);
		tap(popup(main, 0), R.string.menu_contact_ring);
		// The picker starts with the /mnt row's URI, so that form of the path is matched first.
		assertEquals(mntRow, shadowOf(main).getNextStartedActivity().getData());
		// The LIKE pattern ends in the path, so it removes the /mnt row and any row for the plain
		// path, leaving no match.
		main.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				"_data LIKE ?", new String[] { "%" + path });
		tap(popup(main, 0), R.string.menu_contact_ring);
		// With no matching row, the tap starts nothing and only shows the retry toast.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals("File synconization ongoing and please try again!",
				ShadowToast.getTextOfLatestToast());
	}
}
