package net.mivorio.dev715649.app1007750;

/**
 * Bound to one screen instance and one item for a single fetch.
 */
final class Audio567659$16 implements RemoteInfoTask.ResultListener
{
    final Audio567659 this$0;
    final AudioItem val$item;

    @Override
    public final void onStatus(String response, int errorId)
    {
        // Only the responses for error codes -3 and -1 are kept.
        if (errorId == -3 ||
            errorId == -1)
        {
            // Only the latest such response is kept.
            this$0.lastBadHtml = response;
        }
    }

    @Override
    public final void onResult(LoadResult result)
    {
        // The item is passed along with the result.
        Audio567659.showTrackInfo(this$0, val$item, result);
    }

    Audio567659$16(Audio567659 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }
}
