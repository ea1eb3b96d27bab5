/*
 * Static helpers for reacting to phone calls and to audio focus for a MediaPlayer. When the class
 * loads, it registers a call-state listener with the TelephonyManager, which it gets from
 * GApp.sInstance, so that application object must exist before first use. At most one call
 * listener and one focus listener are held at a time in static fields. Requesting focus drops any
 * earlier focus listener first. The focus listener pauses or restarts the player and then notifies
 * an optional AudioServiceListener.
 */
package com.evsanor.pressreader.android.core;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaPlayer;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.evsanor.pressreader.android.GApp;

public class AudioServiceUtils 
{
    public interface IncomingCallsListener
    {
        public void onCallStateChanged(boolean isCallReceived);
    }
    
    public interface AudioServiceListener
    {
        public void audioServiceMediaPlayerStateChanged(MediaPlayer mediaPlayer);
    }

    private static IncomingCallsListener sIncomingCallsListener;
    private static OnAudioFocusChangeListener sFocusChangeListener;
    /**
     * Obtained through the application instance, not a passed-in Context, so it is available from
     * class load onward.
     */
    private final static TelephonyManager mTelephonyManager = (TelephonyManager)GApp.sInstance.getSystemService(Context.TELEPHONY_SERVICE);
    
    static
    {
        //listen phone state
        mTelephonyManager.listen(new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber)
            {
                if (sIncomingCallsListener != null)
                {
                    // Ringing and an active call both count as a call received; only the idle
                    // state reports false.
                    sIncomingCallsListener.onCallStateChanged(state == TelephonyManager.CALL_STATE_RINGING || state == TelephonyManager.CALL_STATE_OFFHOOK);
                }
            }
        }, PhoneStateListener.LISTEN_CALL_STATE);
    }
    
    /**
     * Set a callback for notify callActive state
     * @param callListener
     */
    public static void listenForIncomingCalls(IncomingCallsListener callListener)
    {
        // Replaces any earlier listener; only one receives call-state changes.
        sIncomingCallsListener = callListener;
    }

    /**
     * Remove callActive listeners
     */
    public static void stopListeningForCalls()
    {
        sIncomingCallsListener = null;
    }
    
    /**
     * @return true if the call state is TelephonyManager.CALL_STATE_IDLE
     */
    public static boolean isTelephoneIdle()
    {
        return mTelephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE;
    }
    public static void requestAudioFocus(Context context, MediaPlayer mediaPlayer, AudioServiceListener listener)
    {
        // Audio focus was added in API level 8, so on older devices this call does nothing.
        if (Build.VERSION.SDK_INT > 7)
        {
            AudioServiceUtils.requestAudioFocusInternal(context, mediaPlayer, listener);
        }
    }
    
    @TargetApi(8)
    private static void requestAudioFocusInternal(Context context, final MediaPlayer mediaPlayer, final AudioServiceListener listener)
    {
        // Abandoning first makes the system drop the previous listener before this class's static
        // reference is overwritten.
        if (sFocusChangeListener != null)
        {
            AudioServiceUtils.abandonAudioFocus(context);
        }
        
        // Pauses the player on focus loss and resumes it otherwise
        sFocusChangeListener = new OnAudioFocusChangeListener()
        {
            @Override
            public void onAudioFocusChange(int focusChange)
            {
                
                if(mediaPlayer !=null)
                {
                    try
                    {
                        switch (focusChange)
                        {
                            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                                if(mediaPlayer.isPlaying())
                                {
                                    mediaPlayer.pause();
                                }
                                break;
                            case AudioManager.AUDIOFOCUS_LOSS:
                                if(mediaPlayer.isPlaying())
                                {
                                    mediaPlayer.pause();
                                }
                                break;
                            case AudioManager.AUDIOFOCUS_GAIN:
                                if(!mediaPlayer.isPlaying())
                                {
                                    mediaPlayer.start();
                                }
                                break;
                            // Every other focus code, including a transient loss where ducking is
                            // allowed, starts the player if it is not already playing.
                            default:
                                if(!mediaPlayer.isPlaying())
                                {
                                    mediaPlayer.start();
                                }
    
                                break;
                        
                        }
                    }
                    catch(IllegalStateException e)
                    {
                        e.printStackTrace();
                    }
                    // Runs after each focus change, even when the player threw
                    // IllegalStateException, so the listener can re-read the player's state.
                    if(listener!= null)
                        listener.audioServiceMediaPlayerStateChanged(mediaPlayer);
                    
                }
                
                
            }
        };
        
        //Audio focus which is intended for playback.
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The focus request is for music playback and asks for permanent gain.
        manager.requestAudioFocus(sFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        
    }
    
    public static void abandonAudioFocus(Context context)
    {
        if (Build.VERSION.SDK_INT > 7)
        {
            AudioServiceUtils.abandonAudioFocusInternal(context);
        }
    }

    @TargetApi(8)
    private static void abandonAudioFocusInternal(Context context) 
    {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        am.abandonAudioFocus(sFocusChangeListener);
        // Clearing the field lets a later requestAudioFocusInternal skip the abandon step.
        sFocusChangeListener = null;
    }
    
}
