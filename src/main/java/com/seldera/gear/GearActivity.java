package com.seldera.gear;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

/**
 * Main Activity class that hosts the game view.
 */
public class GearActivity extends Activity {
    
    /**
     * Set in onCreate, so the static accessors return null until the first activity is created.
     */
    static GearActivity             s_me = null;
    static boolean                  s_debuggable = false;
    /**
     * Stays at 10 inches until onCreate measures the display.
     */
    static float                    s_diagonal = 10.0f; // inches
    
    /**
     * OpenGL view implemented by GearView.
     */
    GearView                                 m_view = null;
    RelativeLayout                           m_root = null;
    boolean                                  m_killAppOnClose = true;
    
    /**
     * The Back dialog reads these fields when it is built, so a setExitTexts call takes effect on
     * the next Back press.
     */
    String                                   m_strExitText = "Exit game?";
    String                                   m_strExitButton = "Exit";
    String                                   m_strContinueButton = "Continue";
    
    /**
     * If true, portrait mode, otherwise landscape.
     */
    boolean                                  m_bPortrait = false;

    /**
     * Returns reference to the static GearActivity.
     */
    static public GearActivity getInstance() { return s_me; }
    
    /**
     * Default constructor.
     * Screen orientation is set to landscape.
     */
    public GearActivity() {
    }
        
    /**
     * @param startPortrait Initial screen orientation is portrait.
     * @param needsOSK If true, the view accepts on-screen keyboard input.
     */
    public GearActivity(boolean startPortrait, boolean needsOSK) {
        m_bPortrait = startPortrait;
        // The OSK flag is static on GearView, so it applies to every view created after this call.
        GearView.setNeedsOSK(needsOSK);
    }

    /**
     * Returns the current OpenGL view. Most probably you want this statement to be synchronized to m_view or some other object.
     */
    static public GearView getView() { return s_me == null ? null : s_me.m_view; }
    /**
     * Returns the current root RelativeLayout. Most probably you want this statement to be synchronized to m_view or some other object.
     */
    static public RelativeLayout getRoot() { return s_me == null ? null : s_me.m_root; }
    
    /**
     * Sets all texts that are involved in "close game" dialog on pressing Back button.
     */
    public void setExitTexts(String text, String btYes, String btNo) {
        m_strExitText = text;
        m_strExitButton = btYes;
        m_strContinueButton = btNo;
    }
    
    /**
     * Called when activity is created. Sets up the window, checks OpenGL ES support and creates the view.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onBindNatives();
        GameLoop.Sleep(1);

        // Must come first, because the rest of onCreate and the dialogs reach this activity
        // through getInstance().
        s_me = this;
        
        System.out.println("Activity create");

        // no title bar
        getWindow().requestFeature(Window.FEATURE_NO_TITLE); 
        // Window features must be requested before setContentView below, or Android throws.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Physical size comes from per-axis dpi. For example, 1080x1920 at 440 dpi gives about
        // 2.45 x 4.36 in, a diagonal of about 5.0 in.
        float widthIn = dm.widthPixels / dm.xdpi;
        float heightIn = dm.heightPixels / dm.ydpi;
        float diagonalIn = (float)Math.sqrt(widthIn * widthIn + heightIn * heightIn);
        float widthDpi = dm.widthPixels / (float)dm.densityDpi;
        float heightDpi = dm.heightPixels / (float)dm.densityDpi;
        float diagonalDpi = (float)Math.sqrt(widthDpi * widthDpi + heightDpi * heightDpi);
        // Keeps the smaller of the two diagonal estimates.
        s_diagonal = diagonalIn > diagonalDpi ? diagonalDpi : diagonalIn; // takes lesser of the two to ensure we are using smallest of the width/height/diagonal

        // Applies the orientation chosen in the constructor. The default constructor leaves it at
        // landscape.
        SetPortrait(m_bPortrait);
        
        // check if debuggable
        s_debuggable = false;
        PackageManager pm = GearActivity.getInstance().getPackageManager();
        try {
            // If the package info cannot be read, s_debuggable stays false and the app behaves as
            // a release build.
            s_debuggable = (pm.getApplicationInfo(GearActivity.getInstance().getPackageName(), 0).flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            System.out.println(s_debuggable ? "debug" : "release");
        } catch (Exception e) {
            System.out.println("Failed to read debuggable: " + e);
        }

        // check we have the required GL
        final ConfigurationInfo info = ((ActivityManager)getSystemService(Context.ACTIVITY_SERVICE)).getDeviceConfigurationInfo();
        System.out.println(String.format("OpenGL 0x%08X", info.reqGlEsVersion));
        // reqGlEsVersion holds the major version in the upper 16 bits and the minor in the lower,
        // so 0x20000 is 2.0 and 0x30001 is 3.1. Below 2.0 no view is created; the only way out is
        // the dialog's Exit, which finishes with RESULT_CANCELED.
        if (info.reqGlEsVersion < 0x20000)// < 2.0
            runOnUiThread(new Runnable () {
                public void run() {
                    new AlertDialog.Builder(GearActivity.getInstance())
                    .setTitle("Fatal error")
                    .setMessage("This device has no support for OpenGL ES 2.0")
                    .setNeutralButton("Exit", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            GearActivity.getInstance().setResult(RESULT_CANCELED);
                            GearActivity.getInstance().finish();
                        }
                    })
                    .show();
                }
                
            });
        else {
            // Creates the view and root layout only once per activity instance.
            if (m_view == null) {
                // Instantiate the view and set it as a ContentView for this Activity.
                m_root = new RelativeLayout(this);
                m_view = new GearView(this);
                m_root.addView(m_view);
            }
    
            setContentView(m_root);
        }
    }
    
    /**
     * Sets game's screen orientation to portrait/landscape.
     */
    public void SetPortrait(boolean enable) {
        // Keeps m_bPortrait and the requested orientation changing together when called from other
        // threads.
        synchronized (this) {
            m_bPortrait = enable;
            setRequestedOrientation(m_bPortrait ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }
    
    /**
     * Returns current screen orientation.
     */
    public boolean IsPortrait() {
        return m_bPortrait;
    }
    
    protected void onBindNatives() {
    }

    /**
     * Waits while the game loop is locked, then resumes it.
     */
    protected void onResume() {
        System.out.println("onResume");
        super.onResume();
        if (GameLoop.IsLocked()) {
            System.out.println("locked");
            // Blocks the UI thread in one-second steps for as long as the loop stays locked.
            while (GameLoop.IsLocked())
                GameLoop.Sleep(1000);
            if (GameLoop.ShouldForceMinimizeOnResume())
                GearActivity.getInstance().moveTaskToBack(true);
        }
        // Runs even after the task was moved to the back.
        GameLoop.Resume();
    }
    
    protected void onPause() {
        System.out.println("onPause");
        super.onPause();
        GameLoop.Pause();
    }
    
    protected void onDestroy() {
        System.out.println("onDestroy");
        // The game loop is told to exit before the activity itself is torn down.
        GameLoop.Exit();
        super.onDestroy();
    }
    
    protected void onStop() {
        System.out.println("onStop");
        super.onStop();
    }
    
    protected void onRestart() {
        System.out.println("onRestart");
        super.onRestart();
    }
    
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Until the game loop exists, keys get only the default handling.
        if (GameLoop.s_theLoop == null)
            return super.dispatchKeyEvent(event);
        
        System.out.println(event.getKeyCode());
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_POWER:
                    GameLoop.s_theLoop.nativeShouldPause();
                    break;                
                case KeyEvent.KEYCODE_BACK:
                    // Native code gets the first chance at Back, and a true result consumes the
                    // key. Otherwise the game is paused and the exit confirmation is shown, and the
                    // key is consumed so that default handling does not finish the activity.
                    if (GameLoop.s_theLoop.nativeProcessBack())
                        return true;
                    GameLoop.s_theLoop.nativeShouldPause();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            new AlertDialog.Builder(GearActivity.getInstance())
                            .setMessage(m_strExitText).setPositiveButton(m_strExitButton,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // finish on the game loop's next tick
                                        GameLoop.RunOnNextTick(new Runnable() {
                                            public void run() {
                                                // Finishing is deferred to the loop's tick so it
                                                // never happens in the middle of a frame.
                                                GearActivity.getInstance().setResult(RESULT_CANCELED);
                                                GearActivity.getInstance().finish();
                                            }
                                        });
                                    }
                                }
                            ).setNegativeButton(m_strContinueButton, null).show();
                            }
                    });
                    return true;
                case KeyEvent.KEYCODE_DEL:
                    if (GameLoop.s_theLoop.IsOSKVisible()) {
                        int len = GameLoop.s_strTextOSK.length();
                        // On an empty OSK text, backspace leaves it unchanged.
                        if (len > 0)
                            GameLoop.s_strTextOSK = GameLoop.s_strTextOSK.substring(0, len-1);
                    }
                    break;
                case KeyEvent.KEYCODE_ENTER:
                    if (GameLoop.s_theLoop.IsOSKVisible())
                        GameLoop.s_strTextOSK += '\n';
                    break;
           }
        }

        // Apart from Back, every key, including the ones handled above, still reaches default
        // dispatch.
        return super.dispatchKeyEvent(event);
    }

    /**
     * Called from native code when performing some native initialization failed.
     */
    protected void processError(final String text) {
        // The dialog only informs. Its button just dismisses, and the activity keeps running.
        runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(GearActivity.getInstance())
                .setTitle("Fatal error")
                .setMessage(text)
                .setNeutralButton(":(", null)
                .show();
            }
        });
    }
    
    /**
     * Describes behavior on exiting app. If true, application is killed upon exit.
     * False allows for "soft" shutdown (game in background) where no OpenGL is present.
     */
    static native public void setKillAppOnExit(boolean killApp);
    
    // Globals
    /**
     * Returns true if the application is marked debuggable.
     */
    static public boolean isDebuggable() { return s_debuggable; }
    /**
     * Returns device diagonal size in inches.
     */
    static public float diagonalInInches() { return s_diagonal; }
}
