package com.ralvilin.host;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * A phone's media player: stop() throws IllegalStateException, as the platform's does, unless the
 * player holds a prepared ring (prepared, playing, paused, done or already stopped).
 */
@Implements(MediaPlayer.class)
public class PhonePlayer extends ShadowMediaPlayer {
	@Override
	@Implementation
	protected void _stop() {
		State state = getState();
		if (state != State.PREPARED && state != State.STARTED && state != State.STOPPED
				&& state != State.PAUSED && state != State.PLAYBACK_COMPLETED)
			throw new IllegalStateException("stop called in state " + state);
		super._stop();
	}
}
