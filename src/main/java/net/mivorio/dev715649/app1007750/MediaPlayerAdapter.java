/*
 * Owns a single MediaPlayer and sits between it and the service. The adapter registers itself as
 * the player's prepared listener, so it can record readiness before passing the event on, while
 * completion and error go straight to the service's listeners. A source is loaded with
 * setDataSource and then prepareAsync. reset and release clear the prepared flag again.
 */
package net.mivorio.dev715649.app1007750;

import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Wraps one MediaPlayer for the whole life of a service. It keeps track of whether the player is
 * prepared, so position, duration and seeking are only asked of a player that can answer.
 */
public class MediaPlayerAdapter implements MediaPlayer.OnPreparedListener {

    /**
     * What the loaded source allows.
     */
    public enum Capability {
        SEEK_TO
    }

    private final MediaPlayer mediaPlayer;
    private final MediaPlayer.OnPreparedListener preparedListener;
    /**
     * Set only in onPrepared and cleared by reset and release; gates position, duration and
     * seeking.
     */
    private boolean prepared;
    /**
     * Kept from the last URL source; an asset source leaves it false, so an asset can be sought
     * once prepared.
     */
    private boolean liveStream;

    MediaPlayerAdapter(AudioAttributes attributes, MediaPlayer.OnPreparedListener preparedListener,
                       MediaPlayer.OnCompletionListener completionListener, MediaPlayer.OnErrorListener errorListener) {
        this.preparedListener = preparedListener;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioAttributes(attributes);
        // The adapter rather than the caller's listener is registered, so prepared is already true
        // when the caller hears of it.
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(completionListener);
        mediaPlayer.setOnErrorListener(errorListener);
    }

    /**
     * A remote file or, when liveStream is set, a stream that has no end and can't be sought.
     */
    void setDataSource(String url, boolean liveStream) throws IOException {
        // Each new source starts from idle, the only state in which MediaPlayer accepts a data
        // source; this also drops the old prepared and live flags.
        reset();
        this.liveStream = liveStream;
        mediaPlayer.setDataSource(url);
    }

    void setDataSource(AssetFileDescriptor afd) throws IOException {
        reset();
        mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    }

    void prepareAsync() {
        mediaPlayer.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        preparedListener.onPrepared(mp);
    }

    boolean isPrepared() {
        return prepared;
    }

    boolean supports(Capability capability) {
        switch (capability) {
            case SEEK_TO:
                // Example: a prepared live stream gives false, a prepared remote file gives true,
                // and anything not yet prepared gives false.
                return prepared && !liveStream;
            default:
                return false;
        }
    }

    void start() {
        mediaPlayer.start();
    }

    void pause() {
        mediaPlayer.pause();
    }

    void seekTo(int ms) {
        mediaPlayer.seekTo(ms);
    }

    /**
     * In milliseconds; -1 when nothing is prepared.
     */
    int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    /**
     * In milliseconds; -1 when nothing is prepared or the source has no known length.
     */
    int getDuration() {
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    /**
     * Back to the idle state from any state, which also stops playback.
     */
    void reset() {
        prepared = false;
        liveStream = false;
        mediaPlayer.reset();
    }

    void release() {
        prepared = false;
        // A released player can't be used again, so this ends the adapter's life.
        mediaPlayer.release();
    }
}
