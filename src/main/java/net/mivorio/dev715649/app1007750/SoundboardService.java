/*
 * Plays soundboard clips as a service built on AudioService, sharing that class's playbackState,
 * player and audio focus fields. onStartCommand routes each intent by its action string to a base
 * playback operation. A PLAY that arrives during playback first rewinds the current player to the
 * start. Audio focus goes through audioFocusHelper, using a cached AudioFocusRequest on API 26 and
 * later and the music stream before that. A receiver registered in onCreate turns the
 * audio-becoming-noisy broadcast into a PAUSE command.
 */
package net.mivorio.dev715649.app1007750;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

	@Override
	final int getMediaType() {
		return( AudioAttributes.USAGE_MEDIA );
	}
	
	@Override
	final int getServiceType() {
		return( 2 );
	}
	
	@Override
	protected final void onSourceSet( String source ) {
		// Nothing to do here
	}

	@Override
	protected final void onPlaybackStart() {
		// Nothing to do here
	}
	
	@Override
	protected final void onPlaybackPause() {
		// Nothing to do here
	}
	
	@Override
	protected final void onPlaybackStop() {
		// Nothing to do here
	}

	@Override
	protected final void onPlaybackUpdate( String source, long timeMS ) {
		// Nothing to do here
	}

    @Override
    protected final void onPlaybackComplete() {
		// Nothing to do here
    }

	@Override
	final void play( Intent intent ) {
		// Restart from the beginning if a sound is already playing
		if( playbackState == PlaybackState.Playing ) {
			if( player != null ) {
				// Seeking happens only when the adapter reports SEEK_TO, so adapters without that
				// capability are never asked to seek. In every case the base play then runs with
				// the intent.
				if( player.supports( MediaPlayerAdapter.Capability.SEEK_TO ) ) {
					player.seekTo( 0 );
				}
			}
		}
		super.play( intent );
	}
	
	@Override
	public final String getPlayAction() {
		return( "net.mivorio.dev715649.app1007750.soundboard.action.PLAY" );
	}

	@Override
	public final String getPauseAction() {
		return( "net.mivorio.dev715649.app1007750.soundboard.action.PAUSE" );
	}

	@Override
	public final String getStopAction() {
		return( "net.mivorio.dev715649.app1007750.soundboard.action.STOP" );
	}
	
	@Override
	public final String getSkipAction() {
		return( "net.mivorio.dev715649.app1007750.soundboard.action.SKIP" );
	}
	
	@Override
	public final String getRewindAction() {
		return( "net.mivorio.dev715649.app1007750.soundboard.action.REWIND" );
	}
    
    protected AudioFocusRequest audioFocusRequest = null;

    @Override
    final AudioFocusRequest getAudioFocusRequest() {
    	// Built once and cached, so requesting and abandoning focus on API 26 and later pass the
    	// same request object. It asks for transient gain with ducking allowed and accepts delayed
    	// gain. willPauseWhenDucked is true, so the system notifies the listener instead of
    	// lowering the volume itself.
    	if( audioFocusRequest == null ) {
    		audioFocusRequest = new AudioFocusRequest.Builder( AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK )
    			.setAudioAttributes( getAudioAttributes() )
    			.setAcceptsDelayedFocusGain( true )
    			.setWillPauseWhenDucked( true )
    			.setOnAudioFocusChangeListener( this.audioFocusHelper )
    			.build();
    	}
    	return( audioFocusRequest );
    }
    
	@Override
    final void requestAudioFocus() {
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
			// The request is skipped when the state is already Focused or no helper exists. The
			// state becomes Focused only if the helper reports success, so a failed request is
			// retried on the next call.
			if( this.audioFocusState != AudioService.AudioFocusState.Focused && this.audioFocusHelper != null ) {
				if( this.audioFocusHelper.requestFocus( getAudioFocusRequest() ) ) {
					this.audioFocusState = AudioService.AudioFocusState.Focused;
				}
			}
		}
		else {
			if( this.audioFocusState != AudioService.AudioFocusState.Focused && this.audioFocusHelper != null ) {
				if( this.audioFocusHelper.requestFocus( AudioManager.STREAM_MUSIC ) ) {
					this.audioFocusState = AudioService.AudioFocusState.Focused;
				}
			}
		}
	}
    
    @Override
	final void abandonAudioFocus() {
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
			// Mirrors requestAudioFocus: only a Focused state is released, and the state stays
			// Focused if the helper reports failure.
			if( this.audioFocusState == AudioService.AudioFocusState.Focused && this.audioFocusHelper != null ) {
				if( this.audioFocusHelper.abandonFocus( getAudioFocusRequest() ) ) {
					this.audioFocusState = AudioService.AudioFocusState.Unfocused;
				}
			}
		}
		else {
			if( this.audioFocusState == AudioService.AudioFocusState.Focused && this.audioFocusHelper != null ) {
				if( this.audioFocusHelper.abandonFocus() ) {
					this.audioFocusState = AudioService.AudioFocusState.Unfocused;
				}
			}
		}
	}
    
    @Override
    public IBinder onBind( Intent intent ) {
        return( new ServiceBinder<SoundboardService>( this ) );
    }

	@Override
	public void onCreate() {
		super.onCreate();
		// The receiver is registered on the application context and unregistered the same way in
		// onDestroy. Exceptions from either call are swallowed, so a failed registration leaves
		// the service running without pausing on noisy output.
		try {
			getApplicationContext().registerReceiver( noisyReceiver, new IntentFilter( AudioManager.ACTION_AUDIO_BECOMING_NOISY ) );
		}
		catch( Exception e ) {}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			getApplicationContext().unregisterReceiver( noisyReceiver );
		}
		catch( Exception e ) {}
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		// A null intent is ignored, as is any unrecognised action. START_NOT_STICKY tells the
		// system not to recreate the service after it is killed unless intents are pending.
		if( intent != null ) {
			String action = intent.getAction();
			if( "net.mivorio.dev715649.app1007750.soundboard.action.PLAY".equals( action ) ) {
				play( intent );
			}
			else if( "net.mivorio.dev715649.app1007750.soundboard.action.PAUSE".equals( action ) ) {
				pause( true );
			}
			else if( "net.mivorio.dev715649.app1007750.soundboard.action.SKIP".equals( action ) ) {
				skip();
			}
			else if( "net.mivorio.dev715649.app1007750.soundboard.action.STOP".equals( action ) ) {
				stop();
			}
			else if( "net.mivorio.dev715649.app1007750.soundboard.action.REWIND".equals( action ) ) {
				rewind();
			}
			else if( "net.mivorio.dev715649.app1007750.soundboard.action.URL".equals( action ) ) {
				playUrl( intent );
			}
			else if( "net.mivorio.dev715649.app1007750.soundboard.action.PAUSE_IF_PLAYING".equals( action ) ) {
				pauseIfPlaying();
			}
			else if( "net.mivorio.dev715649.app1007750.soundboard.action.PLAY_IF_PAUSED".equals( action ) ) {
				playIfPaused( intent );
			}
		}
		return( Service.START_NOT_STICKY );
	}

	@Override
	public void onPrepared( MediaPlayer mp ) {
        // The state is set to Playing and the notification shows the title followed by the playing
        // string in parentheses, both before the player starts.
        setPlaybackState( PlaybackState.Playing );
		setNotificationText( getCurrentTitle() + " (" + getString( R.string.audio_notification_playing ) + ")" );
        startPlayer();
	}

	private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
	    @Override
	    public final void onReceive( Context context, Intent intent ) {
	        if( intent.getAction().equals( AudioManager.ACTION_AUDIO_BECOMING_NOISY ) ) {
				// The intent goes straight to onStartCommand rather than being sent, so only its
				// action matters here and it runs pause(true). The IGNORE_PAUSE_IF_STOPPED extra
				// is set on it, but onStartCommand itself does not read it.
				Intent i = new Intent( "net.mivorio.dev715649.app1007750.soundboard.action.PAUSE", null, context, AudioService.class );
				i.putExtra( "net.mivorio.dev715649.app1007750.extra.IGNORE_PAUSE_IF_STOPPED", true );
				onStartCommand( i, 0, 0 );
	        }
	    }
	};
}
