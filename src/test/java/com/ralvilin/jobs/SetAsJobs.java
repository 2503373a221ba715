/*
 * Checks the quick-action popup on a row of the main list. popup() clicks the row's Set button and
 * checks that the popup shows flush above or below the button, with the arrow on that side centred
 * on it. labels() reads the item titles in order, and tap() clicks one and expects the popup to
 * close. The tests use these to set each default sound from a copy in its own folder and to delete
 * a ring from disk, media store and list.
 */
package com.ralvilin.jobs;

import static com.ralvilin.jobs.RingListJobs.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solsaren.Xmas.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The row's quick-action popup: set as ringtone, alarm or notification; delete. */
public abstract class SetAsJobs extends AppTest {
	/** The title of a row as the list shows it. */
	protected static String title(Activity main, int row) {
		// Uses the list's laid-out child rather than a freshly bound row, so row counts from the
		// first child on screen.
		return RingListJobs.title(list(main).getChildAt(row));
	}

	/** Clicks the row's Set button; the popup must show above or below it, anchored to it. */
	protected static PopupWindow popup(Activity main, int row) {
		View set = list(main).getChildAt(row).findViewById(R.id.btn_set);
		set.performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		int[] at = new int[2];
		set.getLocationOnScreen(at);
		// The layout params of the popup window's root hold its screen position in x and y.
		WindowManager.LayoutParams lp = (WindowManager.LayoutParams) popup.getContentView()
				.getRootView().getLayoutParams();
		View root = popup.getContentView();
		// Above means the popup's bottom meets the button's top. For example, a button at y 400
		// and a 120-high popup give an lp.y of 280. Below means lp.y is the button's bottom edge.
		boolean above = lp.y + root.getMeasuredHeight() == at[1];
		assertTrue(above || lp.y == at[1] + set.getHeight());
		// The arrow on the anchor's side points at its middle.
		View arrow = root.findViewById(above ? R.id.arrow_down : R.id.arrow_up);
		assertEquals(View.VISIBLE, arrow.getVisibility());
		// The arrow's screen centre is the popup's x plus the arrow's left margin plus half its
		// width, and it must equal the button's centre.
		assertEquals(at[0] + set.getWidth() / 2, lp.x + arrow.getMeasuredWidth() / 2
				+ ((ViewGroup.MarginLayoutParams) arrow.getLayoutParams()).leftMargin);
		return popup;
	}

	/** The item labels, in order. */
	protected static List<String> labels(PopupWindow popup) {
		ViewGroup tracks = (ViewGroup) popup.getContentView().findViewById(R.id.tracks);
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < tracks.getChildCount(); i++)
			labels.add(((TextView) tracks.getChildAt(i).findViewById(R.id.title)).getText()
					.toString());
		return labels;
	}

	/** Taps the item with the given label; the popup closes. */
	protected static void tap(PopupWindow popup, int label) {
		// The label is found by its position in labels(), which follows the child order of tracks.
		int i = labels(popup).indexOf(RuntimeEnvironment.getApplication().getString(label));
		((ViewGroup) popup.getContentView().findViewById(R.id.tracks)).getChildAt(i).performClick();
		idle();
		assertFalse(popup.isShowing());
	}

	/** The media store's rows for a path. */
	protected static Cursor store(String path) {
		// Matches on _data, so the count is the number of store rows for that exact path.
		return RuntimeEnvironment.getApplication().getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "_data=?",
				new String[] { path }, null);
	}

	@Test
	public void ringtoneAlarmAndNotificationCopyRegisterAndSetTheDefault() {
		Activity main = start("MainActivity");
		String name = title(main, 1);
		int[] labels = { R.string.menu_ringtone, R.string.menu_alarm, R.string.menu_notification };
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_ALARM,
				RingtoneManager.TYPE_NOTIFICATION };
		String[] folders = { "Ringtone/", "Alarm/", "Notification/" };
		String[] flags = { "is_ringtone", "is_alarm", "is_notification" };
		// For each kind, the copy must be at AUDIO + folder + name with the original's length, and
		// the kind's default URI must lead to that copy. Only the matching is_ flag may be 1.
		for (int t = 0; t < 3; t++) {
			PopupWindow popup = popup(main, 1);
			assertEquals(Arrays.asList(main.getString(R.string.menu_ringtone),
					main.getString(R.string.menu_alarm), main.getString(R.string.menu_notification),
					main.getString(R.string.menu_contact_ring), main.getString(R.string.menu_delete)),
					labels(popup));
			tap(popup, labels[t]);
			String copy = AUDIO + folders[t] + name;
			assertEquals(new File(AUDIO + name).length(), new File(copy).length());
			Uri uri = RingtoneManager.getActualDefaultRingtoneUri(main, types[t]);
			Cursor row = main.getContentResolver().query(uri, null, null, null, null);
			assertTrue(row.moveToFirst());
			assertEquals(copy, row.getString(row.getColumnIndex("_data")));
			for (int f = 0; f < 3; f++)
				assertEquals(flags[f], f == t ? 1 : 0, row.getInt(row.getColumnIndex(flags[f])));
			row.close();
		}
	}

	@Test
	public void deleteRemovesTheFileItsStoreRowAndTheListRow() {
		Activity main = start("MainActivity");
		int count = list(main).getAdapter().getCount();
		// Kept to show that the list still starts with this row after the second row is deleted.
		String kept = title(main, 0);
		String path = AUDIO + title(main, 1);
		assertEquals(1, store(path).getCount());
		tap(popup(main, 1), R.string.menu_delete);
		assertFalse(new File(path).exists());
		assertEquals(0, store(path).getCount());
		assertEquals(count - 1, list(main).getAdapter().getCount());
		assertEquals(kept, title(main, 0));
	}
}
