package net.mivorio.dev715649.app1007750;

final class Audio567659$17 implements InfoCallback
{
    final Audio567659 this$0;
    final AudioItem val$item;

    /**
     * Dialog 3 is removed before dialog 2 is shown. clearTrackInfo() runs before the fields are
     * filled, so it cannot wipe them.
     */
    @Override
    public final void onInfo(TrackInfo info)
    {
        this$0.removeDialog(3);
        Audio567659.clearTrackInfo(this$0);
        this$0.infoTitle = val$item.title;
        // A null info gives empty strings instead of nulls.
        if (info != null)
        {
            this$0.infoArtist = info.artist;
            this$0.infoAlbum = info.album;
            this$0.infoYear = info.year;
        }
        else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        // Always blank on this path.
        this$0.infoShoutcast = "";
        this$0.infoDescription = val$item.description;

        Audio567659.applyTrackInfo(this$0);
        this$0.showingTrackInfo = true;
        Audio567659.prepareTrackInfoDialog(this$0);
        this$0.showDialog(2);
    }

    Audio567659$17(Audio567659 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }
}
