/*
 * Receives broadcasts but does nothing with them, because onReceive has an empty body.
 */
package net.mivorio.dev715649.app1007750;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {
	@Override
	public void onReceive( Context context, Intent intent ) {
	}
}
