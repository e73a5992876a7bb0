/*
 * A SurfaceView that owns the GameLoop thread, drives it from surface lifecycle callbacks,
 * forwards touch points to native code and sets up the soft keyboard connection. The first
 * surfaceCreated creates and starts the loop; later create and destroy callbacks only switch
 * rendering on and off through CanRender, and size changes go to SetSize. The static s_needsOSK
 * flag is set by GearActivity's constructor before the view exists and decides whether the view
 * acts as a text editor.
 */
package com.seldera.gear;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

public class GearView extends SurfaceView implements SurfaceHolder.Callback {
    
    static private boolean s_needsOSK = true;
    
    /**
     * Null until the first surfaceCreated; after that it is kept for the life of the view.
     */
    public GameLoop m_loop =  null;
    
    public GearView(Context context) {
        super(context);
        getHolder().addCallback(this);
        getHolder().setFormat(PixelFormat.RGBA_8888);
        
        setId(1337);
        setFocusable(true); // so we can get link to InputConnection from View
        setFocusableInTouchMode(true); // without this, onCreateInputConnection might never get called
    }
    
    static public void setNeedsOSK(boolean needsOSK) { s_needsOSK = needsOSK; }
    
// Callbacks
    public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) {
        // A size change arriving before the loop exists is dropped.
        if (m_loop != null)
            m_loop.SetSize(width, height);
    }

    public void surfaceCreated(SurfaceHolder surfaceholder) {
        System.out.println("surfaceCreated");
        // may be called more than once; the loop is created only the first time
        if (m_loop == null) {
            m_loop = new GameLoop(surfaceholder);
            m_loop.start();
        }
        m_loop.CanRender(true);
    }

    public void surfaceDestroyed(SurfaceHolder surfaceholder) {
        System.out.println("surfaceDestroyed");
        // Relies on surfaceCreated having run first to set m_loop.
        m_loop.CanRender(false);
    }

    public boolean onTouchEvent(MotionEvent e) {
        if (m_loop == null)
            return super.onTouchEvent(e);
        
        float xy[];
        // Masked actions such as ACTION_POINTER_DOWN and ACTION_POINTER_UP match no case and send
        // no update, though the event is still consumed.
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Points are flattened in index order, e.g. two pointers give [x0, y0, x1, y1],
                // length 4.
                xy = new float[e.getPointerCount()*2];
                for (int i = 0; i < e.getPointerCount(); ++i) {
                    xy[i*2] = e.getX(i);
                    xy[i*2 + 1] = e.getY(i);
                }
                m_loop.nativeUpdateTouchData(xy);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // An empty array reports zero touch points.
                xy = new float[0];
                m_loop.nativeUpdateTouchData(xy);
                break;
        }
        
        return true; // stop other parts of the system to process this event
    }
    
    public boolean onCheckIsTextEditor() {
        return s_needsOSK;
    }
    
    /**
     * Creates the input connection used by the on-screen keyboard.
     */
    public InputConnection onCreateInputConnection (EditorInfo outAttrs) {
        System.out.println("onCreateInputConnection");
        outAttrs.actionLabel = "";
        // TYPE_NULL requests no text-editing features; the Done action and no-extract flag keep
        // the keyboard from going fullscreen.
        outAttrs.inputType = android.text.InputType.TYPE_NULL;
        outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
        return new MyInputConnection(this, false);
    }
    
    /**
     * Intercepts Back while the on-screen keyboard is visible and hides the keyboard.
     */
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only acts while the loop exists and its pause flag is clear; otherwise Back passes
        // through to default handling.
        if (GameLoop.s_theLoop != null &&
            !GameLoop.s_theLoop.m_abPaused.get()) {
            if (GameLoop.s_theLoop.IsOSKVisible() && event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                GameLoop.s_theLoop.HideOSK();
                return true;
            }
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
