/*
 * Runs the game's timing thread. About every 16 ms it drains the Runnables queued through
 * RunOnNextTick, but only while it isn't paused and rendering is allowed. The static Pause, Resume
 * and Exit reach the loop through s_theLoop, which each new GameLoop overwrites, and they do
 * nothing before one exists. GearAudio is set up when the thread starts and shut down after Exit
 * ends the loop.
 */
package com.seldera.gear;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.inputmethod.InputMethodManager;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The game's loop thread. GearView creates and starts it once its surface exists.
 */
public class GameLoop extends Thread {
    
    /**
     * The loop that keys and the on-screen keyboard reach.
     */
    static GameLoop                 s_theLoop = null;
    /**
     * Text typed on the on-screen keyboard.
     */
    static public String            s_strTextOSK = "";
    /**
     * Set by the native game.
     */
    static volatile boolean         s_bLocked = false;
    /**
     * When true, resuming the activity moves its task to the back, as GearActivityTest checks.
     */
    static volatile boolean         s_bForceMinimizeOnResume = false;
    /**
     * Runnables for the next tick, run once each and in order.
     */
    static ConcurrentLinkedQueue<Runnable> s_nextTick = new ConcurrentLinkedQueue<Runnable>();
    
    SurfaceHolder                   m_holder;
    AtomicBoolean                   m_abPaused = new AtomicBoolean(false);
    volatile boolean                m_bCanRender = false;
    volatile boolean                m_bRunning = true;
    volatile boolean                m_bOSKVisible = false;
    int                             m_width = 0;
    int                             m_height = 0;
    
    public GameLoop(SurfaceHolder holder) {
        m_holder = holder;
        s_theLoop = this;
    }
    
    public void run() {
        // The view exists by now, which GearAudio needs.
        GearAudio.init();
        while (m_bRunning) {
            // While paused or unable to render, queued work waits, and all of it runs in queue
            // order on the next pass that may run it.
            if (!m_abPaused.get() && m_bCanRender) {
                Runnable r;
                while ((r = s_nextTick.poll()) != null)
                    r.run();
            }
            // Sleeps after every pass, so passes are at least 16 ms plus the queued work's time
            // apart.
            Sleep(16);
        }
        // Reached only after Exit clears m_bRunning; the pass in progress finishes first.
        GearAudio.exit();
    }
    
    static public void RunOnNextTick(Runnable r) { s_nextTick.add(r); }
    
    static public void Pause() {
        if (s_theLoop != null)
            s_theLoop.m_abPaused.set(true);
    }
    
    static public void Resume() {
        if (s_theLoop != null)
            s_theLoop.m_abPaused.set(false);
    }
    
    static public void Exit() {
        if (s_theLoop != null)
            s_theLoop.m_bRunning = false;
    }
    
    /**
     * Sleeps for ms milliseconds, through interruptions.
     */
    static public void Sleep(long ms) {
        long end = System.currentTimeMillis() + ms;
        // left is recomputed from the fixed end time. If a 16 ms sleep is interrupted after 5 ms,
        // it sleeps about 11 ms more. An ms of zero or less returns at once.
        for (long left = ms; left > 0; left = end - System.currentTimeMillis()) {
            try {
                Thread.sleep(left);
            } catch (InterruptedException e) {
            }
        }
    }
    
    static public boolean IsLocked() { return s_bLocked; }
    static public boolean ShouldForceMinimizeOnResume() { return s_bForceMinimizeOnResume; }
    
    public void SetSize(int width, int height) {
        m_width = width;
        m_height = height;
    }
    
    public void CanRender(boolean enable) { m_bCanRender = enable; }
    
    public boolean IsOSKVisible() { return m_bOSKVisible; }
    public void ShowOSK() { SetOSKVisible(true); }
    public void HideOSK() { SetOSKVisible(false); }
    
    void SetOSKVisible(final boolean visible) {
        // The flag changes at once on the calling thread; the keyboard itself is shown or hidden
        // later, on the UI thread.
        m_bOSKVisible = visible;
        GearActivity.getInstance().runOnUiThread(new Runnable() {
            public void run() {
                GearView view = GearActivity.getView();
                InputMethodManager imm = (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (visible) {
                    // The view takes focus first, because the input method shows for the focused
                    // view.
                    view.requestFocus();
                    imm.showSoftInput(view, 0);
                } else
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        });
    }
    
    /**
     * Implemented in the native library that MainActivity loads.
     */
    public native void nativeShouldPause();
    public native boolean nativeProcessBack();
    public native void nativeUpdateTouchData(float[] xy);
}
