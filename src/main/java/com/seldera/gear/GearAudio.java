/*
 * Plays one background music track through a single MediaPlayer, with a static instance created by
 * init and torn down by exit. playBg builds a new player for each track, loads it from an absolute
 * path or from the app's assets, prepares it synchronously, applies the stored volume and starts
 * it. pauseBg releases the player but keeps the file name, loop flag and position, and resumeBg
 * replays the file and seeks back to that position. Only the player reference is guarded by
 * m_mediaPlayerSync; the other fields are read and written without it.
 */
package com.seldera.gear;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

public class GearAudio {
    /**
     * Assigned by both the constructor and init; init then calls nativeSetupJNI on it.
     */
    private static GearAudio s_GearAudio = null;
    
    private MediaPlayer     m_mediaPlayer = null;
    /**
     * A fresh String object, so it is a distinct monitor that guards every access to
     * m_mediaPlayer.
     */
    private String          m_mediaPlayerSync = new String();
    
    /**
     * Last volume accepted by setVolumeBg, clamped to 0..1; it persists across tracks and is
     * reapplied by playBg and resumeBg.
     */
    private float           m_bgVolume = 1.0f;
    /**
     * Position in milliseconds saved by pauseBg; getPositionBg reports it while paused and
     * resumeBg seeks to it.
     */
    private int             m_bgPos = 0;
    /**
     * Cleared by stopBg but not by pauseBg, which is what lets resumeBg reload the track.
     */
    private String          m_bgFn = null;
    private boolean         m_bgLoop = false;
    private boolean         m_bgPaused = false;
    
    /**
     * Calls reset, which reaches the system service through GearActivity's view, so that view must
     * already exist.
     */
    public GearAudio() {
        s_GearAudio = this;
        reset();
    }
    
    /** 
     * Static constructor.
     */
    public static void init() {
        s_GearAudio = new GearAudio();
        s_GearAudio.nativeSetupJNI();
    }
    
    /**
     * Static destructor.
     */
    public static void exit() {
        if (s_GearAudio != null) {
            s_GearAudio.stopBg();
            s_GearAudio.reset();
        }
        s_GearAudio = null;
    }
    
    private static float lerp(float start, float end, float t) {
        // For example, start 0, end 10 and t 0.25 give 10 * 0.25 + 0 = 2.5.
        return (end - start) * t + start;
    }
    
    public void reset() {
        AudioManager am = (AudioManager)GearActivity.getView().getContext().getSystemService(Context.AUDIO_SERVICE);
        am.unloadSoundEffects();
    }
    
    /**
     * @param filename full path (starting with '/') or a file in namesake assets root folder.
     * @return true if the voice was started successfully.
     */
    public boolean playBg(String filename, boolean looped) {
        System.out.println("playBg");
        // Releasing the old player also sets m_bgFn to null, which is why the name is stored again
        // below.
        stopBg();
        
        synchronized(m_mediaPlayerSync) {
            m_mediaPlayer = new MediaPlayer();
        }
        
        m_bgFn = filename;
        m_bgLoop = looped;
        
        try {
            if (filename.startsWith("/"))
                synchronized(m_mediaPlayerSync) {
                    m_mediaPlayer.reset();
                    m_mediaPlayer.setDataSource(filename);
                }
            else {
                AssetFileDescriptor afd = GearActivity.getInstance().getAssets().openFd(filename);
                try {
                    synchronized(m_mediaPlayerSync) {
                        m_mediaPlayer.reset();
                        m_mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    }
                } finally {
                    // The descriptor is closed whether or not setDataSource succeeded.
                    afd.close();
                }
            }
            
            synchronized(m_mediaPlayerSync) {
                m_mediaPlayer.setDisplay(null);
                m_mediaPlayer.prepare();
                m_mediaPlayer.setLooping(looped);
            }

            // The player is non-null here, so setVolumeBg passes its early return and applies the
            // stored volume.
            setVolumeBg(m_bgVolume);
        } catch (Exception e) {
            System.out.println("Failed to set bgsound " + filename + "\n" + e.toString() + " " + e.getMessage());
            return false;
        }
        
        synchronized(m_mediaPlayerSync) {
            m_mediaPlayer.start();
        }
        
        // Reached only after a successful start; a failed load leaves the pause flag as it was.
        m_bgPaused = false;
        
        return true;
    }
    public float getPositionBg() {
        // Seconds are derived from milliseconds, e.g. a saved 83500 gives 83.5; a player that
        // exists but is not playing gives 0.
        if (m_bgPaused)
            return m_bgPos / 1000.0f;
        else
            synchronized (m_mediaPlayerSync) {
                return m_mediaPlayer != null && m_mediaPlayer.isPlaying() ? m_mediaPlayer.getCurrentPosition() / 1000.0f : 0.0f;
            }
    }
    public boolean isPlayingBg() {
        synchronized (m_mediaPlayerSync) {
            return m_mediaPlayer != null && m_mediaPlayer.isPlaying();
        }
    }
    public boolean isPausedBg() {
        // The flag is set by pauseBg even when nothing was playing.
        return m_bgPaused;
    }
    public void setVolumeBg(float volume) {
        // nothing to do without a player
        synchronized (m_mediaPlayerSync) {
            if (m_mediaPlayer == null)
                return;
        }
        
        // Out-of-range values are clamped, e.g. 1.7 becomes 1 and -0.2 becomes 0.
        if (volume < 0)
            volume = 0;
        if (volume > 1)
            volume = 1;
        
        m_bgVolume = volume;

        // While paused the value is only stored; resumeBg applies it after seeking.
        if (!m_bgPaused)
            synchronized (this.m_mediaPlayerSync) {
                // another thread may have paused or stopped the sound since the check above
                if (m_mediaPlayer != null)
                    m_mediaPlayer.setVolume(volume, volume);
            }
    }
    public void pauseBg() {
        System.out.println("pauseBg");
        if (isPlayingBg()) {
            synchronized (m_mediaPlayerSync) {
                m_bgPos = m_mediaPlayer.getCurrentPosition();
                m_mediaPlayer.stop();
                m_mediaPlayer.release();
                // The player is released rather than paused, so only the position survives until
                // resumeBg.
                m_mediaPlayer = null;
            }
        }
        
        m_bgPaused = true;
    }
    public void resumeBg() {
        System.out.println("resumeBg");
        m_bgPaused = false;
        
        if (m_bgFn == null) {
            System.out.println("nothing to resume");
        } else {
            // playBg starts from zero, so the output is muted while seeking back to the saved
            // position. A file that fails to load leaves nothing to seek.
            if (playBg(m_bgFn, m_bgLoop))
                synchronized (this.m_mediaPlayerSync) {
                    if (m_mediaPlayer != null) {
                        m_mediaPlayer.setVolume(0, 0);
                        m_mediaPlayer.seekTo(m_bgPos);
                        m_mediaPlayer.setVolume(m_bgVolume, m_bgVolume);
                    }
                }
        }
    }
    /**
     * Leaves m_bgPaused and m_bgPos unchanged.
     */
    public void stopBg() {
        synchronized (m_mediaPlayerSync) {
            if (m_mediaPlayer != null) {
                m_mediaPlayer.stop();
                m_mediaPlayer.release();
                m_mediaPlayer = null;
            }
        }
        
        m_bgFn = null;
    }
    native void nativeSetupJNI();
}
