/*
 * Runnable that closes dialog 3 on the activity and shows a long toast saying track info could not
 * be fetched.
 */
package net.mivorio.dev715649.app1007750;

import android.widget.Toast;

final class AudioToastRunnable implements Runnable {

	final Audio567660 activity;

	AudioToastRunnable(Audio567660 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast
			.makeText(activity,
					R.string.unable_to_get_track_info,
					Toast.LENGTH_LONG
					).show();
	}
}
