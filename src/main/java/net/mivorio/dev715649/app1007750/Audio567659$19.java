package net.mivorio.dev715649.app1007750;

import android.widget.Toast;

final class Audio567659$19 implements Runnable
{
    final Audio567659 this$0;

    /**
     * Removes dialog 3 and shows a long toast in place of the track info.
     */
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio567659$19(Audio567659 audio)
    {
        this$0 = audio;
    }
}
