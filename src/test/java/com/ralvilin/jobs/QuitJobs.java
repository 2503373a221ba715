/*
 * Plays the first ring in the main list, then presses Back twice on MainActivity. For each press,
 * back() checks that the key is consumed and that the quit dialog shows the expected title and
 * message. Cancel must leave the activity running and the ring still playing. Yes must finish the
 * activity and leave no player playing.
 */
package com.ralvilin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.widget.ListView;

import com.solsaren.Xmas.R;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Back on the ring list asks to quit; Yes stops playback and finishes, Cancel stays. */
public abstract class QuitJobs extends AppTest {
	/**
	 * Calls onKeyDown directly, so the assertion holds only if the activity consumes Back. The
	 * dialog checked is then the newest AlertDialog that Robolectric recorded.
	 */
	private static AlertDialog back(Activity main) {
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.txt_quit_title), shadowOf(ask).getTitle().toString());
		assertEquals(main.getString(R.string.txt_quit_body), shadowOf(ask).getMessage().toString());
		return ask;
	}

	@Test
	public void backAsksCancelStaysAndYesStopsPlaybackAndFinishes() {
		List<MediaPlayer> players = players();
		// The lambda is re-evaluated at every call, so each later assertion sees the playing state
		// at that moment.
		BooleanSupplier playing = () -> playing(players, null) != null;
		Activity main = start("MainActivity");
		ListView list = (ListView) main.findViewById(R.id.lv_ring);
		list.getAdapter().getView(0, null, list).findViewById(R.id.btn_play).performClick();
		waitFor("a ring to play", playing);
		back(main).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(main.isFinishing());
		assertTrue(playing.getAsBoolean());
		back(main).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(main.isFinishing());
		assertFalse(playing.getAsBoolean());
	}
}
