package com.seldera.gear;

import android.view.View;
import android.view.inputmethod.BaseInputConnection;

/**
 * The on-screen keyboard's connection. Committed text collects in GameLoop.s_strTextOSK; DEL and
 * ENTER arrive as keys in GearActivity.dispatchKeyEvent.
 */
public class MyInputConnection extends BaseInputConnection {
    
    public MyInputConnection(View targetView, boolean fullEditor) {
        super(targetView, fullEditor);
    }
    
    public boolean commitText(CharSequence text, int newCursorPosition) {
        // Every commit is appended without limit, and newCursorPosition is ignored. Returning true
        // reports the text as taken.
        GameLoop.s_strTextOSK += text;
        return true;
    }
}
