/*
 * A Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long Toast.
 */
package net.mivorio.dev715649.app1007750;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Audio567658 audio;
	TrackInfoErrorTask(Audio567658 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
