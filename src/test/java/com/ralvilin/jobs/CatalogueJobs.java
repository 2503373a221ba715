package com.ralvilin.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.solsaren.Xmas.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** More opens the online catalogue (zip, category grid, icons, sub-categories). */
public abstract class CatalogueJobs extends AppTest {
	static final String ICONS = "/sdcard/ThirdRing/ico_img/";

	/** Starts the app's MainActivity. */
	static Activity main() {
		// Icon fetches run at once: Robolectric's decoder throws on a half-written icon file,
		// where a phone's gives null, which the grid allows for.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		return start("MainActivity");
	}

	/** Taps More and waits for what it starts. */
	static Activity tapMore(Activity main) {
		main.findViewById(R.id.btn_more).performClick();
		waitFor("More to open the catalogue", () -> shadowOf(main).peekNextStartedActivity() != null);
		return main;
	}

	/** The category grid that More opens. */
	public static Activity more() {
		return filled(follow(tapMore(main())));
	}

	/** Waits until a category grid holds the cells that its worker thread fetched. */
	static Activity filled(Activity opened) {
		if (opened.getClass() == activityClass("CategoryActivity")) {
			GridView grid = (GridView) opened.findViewById(R.id.gridview);
			waitFor("the grid", () -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
		}
		return opened;
	}

	/** A freshly bound cell of the grid, as it shows now. */
	static View cell(Activity category, int position) {
		GridView grid = (GridView) category.findViewById(R.id.gridview);
		return grid.getAdapter().getView(position, null, grid);
	}

	/** Taps the named category and opens what the tap starts. */
	public static Activity open(Activity category, String name) {
		GridView grid = (GridView) filled(category).findViewById(R.id.gridview);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (text(cell(category, i), R.id.tv_tile).equals(name)) {
				grid.performItemClick(cell(category, i), i, i);
				waitFor("the tap on " + name, () -> shadowOf(category).peekNextStartedActivity() != null);
				return filled(follow(category));
			}
		}
		throw new AssertionError(name + " not in the grid");
	}

	private static void assertCell(Activity category, int position, String name, String count) {
		View cell = cell(category, position);
		assertEquals(name, text(cell, R.id.tv_tile));
		assertEquals(count, text(cell, R.id.tv_num));
	}

	private static Bitmap image(View cell) {
		return ((BitmapDrawable) ((ImageView) cell.findViewById(R.id.iv)).getDrawable()).getBitmap();
	}

	@Test
	public void moreFetchesTheZipAndShowsTheTopCategoriesWithCountsAndIcons() throws Exception {
		Activity main = tapMore(main());
		Intent intent = shadowOf(main).peekNextStartedActivity();
		assertEquals(main.getString(R.string.url_root), intent.getStringExtra("currentdir"));
		try (InputStream in = new URL("http://localhost:38423/ringtone_xml.zip").openStream()) {
			assertArrayEquals(in.readAllBytes(),
					Files.readAllBytes(new File("/sdcard/ThirdRing/tmp/ringtone_xml.zip").toPath()));
		}
		Activity category = filled(follow(main));
		assertEquals(activityClass("CategoryActivity"), category.getClass());
		assertEquals(2, ((GridView) category.findViewById(R.id.gridview)).getAdapter().getCount());
		assertCell(category, 0, "Bells", "(2)");
		assertCell(category, 1, "Carols", "(1)");
		// The first binds fetch the icons and cache them; the cell then shows the fetched one.
		waitFor("the icons", () -> new File(ICONS + "Bells.png").isFile()
				&& new File(ICONS + "Carols.png").isFile());
		View cell = cell(category, 0);
		waitFor("the icon to show", () -> ((ImageView) cell.findViewById(R.id.iv)).getDrawable() != null);
		assertEquals(32, image(cell).getWidth());
		// Later binds show the cached file and fetch nothing.
		try (FileOutputStream out = new FileOutputStream(ICONS + "Bells.png")) {
			Bitmap.createBitmap(5, 7, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Twice: a bind that fetched as well would have written the server's icon back by now.
		assertEquals(5, image(cell(category, 0)).getWidth());
		assertEquals(5, image(cell(category, 0)).getWidth());
	}

	@Test
	public void aNestedFolderOpensASecondGridWhoseLeafOpensTheRingList() {
		Activity choir = open(more(), "Carols");
		assertEquals(activityClass("CategoryActivity"), choir.getClass());
		assertEquals(1, ((GridView) choir.findViewById(R.id.gridview)).getAdapter().getCount());
		assertCell(choir, 0, "Choir", "(1)");
		Activity rings = open(choir, "Choir");
		assertEquals(activityClass("RingLibraryActivity"), rings.getClass());
		assertEquals("silent.wav", RingListJobs.title(RingLibraryJobs.row(rings, 0)));
	}

	@Test
	public void searchMenuOpensTheLibrarySearch() {
		Activity category = more();
		RoboMenu menu = new RoboMenu(category);
		category.onCreateOptionsMenu(menu);
		category.onOptionsItemSelected(menu.getItem(0));
		Intent intent = shadowOf(category).getNextStartedActivity();
		assertEquals(activityClass("MyLibrary").getName(), intent.getComponent().getClassName());
		assertEquals(Intent.ACTION_SEARCH, intent.getAction());
	}

	@Test
	public void withoutANetworkMoreShowsTheAlertAndOpensNothing() throws Exception {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		for (NetworkInfo info : manager.getAllNetworkInfo())
			shadowOf(info).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		Activity main = main();
		main.findViewById(R.id.btn_more).performClick();
		Thread.sleep(300);
		idle();
		assertEquals(main.getString(R.string.txt_no_wifi_connection),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(main.getString(R.string.txt_wifi_none_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertNull(shadowOf(main).getNextStartedActivity());
		assertFalse(new File("/sdcard/ThirdRing/tmp/ringtone_xml.zip").exists());
	}
}
