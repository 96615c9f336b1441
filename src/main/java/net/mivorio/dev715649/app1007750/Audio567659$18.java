package net.mivorio.dev715649.app1007750;

final class Audio567659$18 implements Runnable
{
    final Audio567659 this$0;
    final AudioItem val$item;

    /**
     * Fills only the title and description and blanks the rest. Unlike the info callback, the
     * dialog is prepared before the fields are set.
     */
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio567659.clearTrackInfo(this$0);
        Audio567659.prepareTrackInfoDialog(this$0);
        this$0.infoTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoShoutcast = "";
        this$0.infoDescription = val$item.description;

        Audio567659.applyTrackInfo(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio567659$18(Audio567659 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }
}
