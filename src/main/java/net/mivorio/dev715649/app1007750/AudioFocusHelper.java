/*
 * Connects system audio focus to an AudioService. It wraps the request and abandon calls for both
 * API levels and, as the focus listener, updates the service's focus state and pauses or resumes
 * playback. resumeOnGain links a transient loss to the later regain.
 */
package net.mivorio.dev715649.app1007750;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Asks for and gives up audio focus for a service, and pauses or resumes it as focus comes and
 * goes. Each call returns true only when the system granted it.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    private final AudioService service;
    private final AudioManager audioManager;

    /**
     * Set when playback was held back by a transient loss or a delayed grant, so a later gain
     * resumes it.
     */
    boolean resumeOnGain;

    AudioFocusHelper(AudioService service) {
        this.service = service;
        audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * API 26+. A delayed grant returns false; the gain arrives later through onAudioFocusChange.
     */
    boolean requestFocus(AudioFocusRequest request) {
        // A DELAYED or FAILED result also gives false.
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Before API 26: lasting focus on the given stream type, such as AudioManager.STREAM_MUSIC.
     */
    boolean requestFocus(int streamType) {
        // This object is passed as the listener, and abandonFocus() must pass the same object to
        // release the focus.
        return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus(AudioFocusRequest request) {
        // Cleared first, so a gain that arrives after a deliberate stop does not restart playback.
        resumeOnGain = false;
        return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus() {
        resumeOnGain = false;
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // The state is updated before resuming, so it already reads Focused when
                // playIfPaused runs.
                service.audioFocusState = AudioService.AudioFocusState.Focused;
                if (resumeOnGain) {
                    // Cleared before the call, so repeated gains resume playback at most once.
                    resumeOnGain = false;
                    service.playIfPaused(null);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // Lost for good: playback pauses and the focus is given up.
                service.pauseIfPlaying();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Paused rather than ducked; the request stays in place, so the gain comes back.
                service.audioFocusState = AudioService.AudioFocusState.Unfocused;
                // Only a track that was playing is flagged; a paused player stays paused when
                // focus returns.
                if (service.isPlaying()) {
                    resumeOnGain = true;
                    service.pause(false);
                }
                break;
            default:
                // Any other change, such as a transient gain, is ignored.
                break;
        }
    }
}
