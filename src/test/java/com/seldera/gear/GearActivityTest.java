/*
 * Drives GearActivity, GameLoop, GearView and GearAudio through StartApp launches under
 * Robolectric. It covers window setup, the loop thread's queue, pausing and locking, touches, the
 * back key and exit dialog, the on-screen keyboard, fatal errors, orientation and background
 * music. Work done on the loop thread is awaited with waitFor or GameLoop.Sleep, while UI work is
 * flushed by idling the main looper. Static GameLoop fields outlive a test, so tests that replace
 * s_theLoop or set flags restore them, and tearDown closes the activity.
 */
package com.seldera.gear;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GearActivityTest {
    
    /**
     * Stands at the native boundary: records what the Java side hands the native game.
     */
    static class NativeGame extends GameLoop {
        /**
         * The last packed coordinates handed to the game; null until the first touch.
         */
        float[] m_xy = null;
        int m_pauses = 0;
        boolean m_bTakesBack = false;
        /**
         * Going through the GameLoop constructor makes this object s_theLoop, so static calls
         * reach it until a test restores the real loop.
         */
        NativeGame() { super(null); }
        public void nativeUpdateTouchData(float[] xy) { m_xy = xy; }
        public void nativeShouldPause() { ++m_pauses; }
        public boolean nativeProcessBack() { return m_bTakesBack; }
    }
    
    @After
    public void tearDown() throws Exception {
        StartApp.close();
    }
    
    static ShadowMediaPlayer player(GearAudio audio) {
        // Reads GearAudio's private player field by reflection to inspect its state.
        return shadowOf((MediaPlayer)ReflectionHelpers.getField(audio, "m_mediaPlayer"));
    }
    
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
    
    static AlertDialog pressBack(Activity activity) {
        key(activity, KeyEvent.KEYCODE_BACK);
        // A full down and up pair, then idling, lets the posted dialog appear. If none was shown,
        // getLatestAlertDialog still returns an older dialog.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }
    
    static void key(Activity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }
    
    /**
     * Waits for the game loop's thread to make it true.
     */
    static void waitFor(BooleanSupplier condition) {
        // Polls up to 100 times, 20 ms apart (about 2 s), then fails if the condition is still
        // false.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); ++i)
            GameLoop.Sleep(20);
        assertTrue(condition.getAsBoolean());
    }
    
    @Test
    public void startsFullscreenLandscapeWithTheViewAndTheNatives() {
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        display.setWidth(1080);
        display.setHeight(1920);
        display.setDensityDpi(440);
        display.setXdpi(440);
        display.setYdpi(440);
        MainActivity activity = StartApp.launch(0x20000);
        
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertFalse(GearActivity.isDebuggable());
        // The 1080 by 1920 pixel display is sqrt(1080² + 1920²) ≈ 2203 pixels across; at 440 dpi
        // that is 2203 / 440 ≈ 5.01 inches, within 0.05 of 5.
        assertEquals(5.0f, GearActivity.diagonalInInches(), 0.05f);
        GearView view = GearActivity.getView();
        assertEquals(1337, view.getId());
        assertTrue(view.getParent() instanceof RelativeLayout);
        assertSame(GearActivity.getRoot(), shadowOf(activity).getContentView());
        GearActivity.setKillAppOnExit(false); // bound, or UnsatisfiedLinkError
    }
    
    public static class PortraitActivity extends GearActivity {
        public PortraitActivity() { super(true, true); }
    }
    
    @Test
    public void startsPortraitAndDebuggableWhenSoBuilt() {
        // Set before the activity is built, so it starts on a package marked debuggable.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .getInternalMutablePackageInfo("com.seldera.gear").applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        StartApp.s_controller = Robolectric.buildActivity(PortraitActivity.class).setup();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, StartApp.s_controller.get().getRequestedOrientation());
        assertTrue(GearActivity.isDebuggable());
    }
    
    @Test
    public void withoutOpenGLES2ShowsFatalErrorWhoseExitCancels() {
        // With this GL ES version, the activity creates no view and shows the fatal error instead.
        MainActivity activity = StartApp.launch(0x10001);
        assertNull(GearActivity.getView());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Fatal error", shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
    
    @Test
    public void loopRunsQueuedWorkOnlyWhileRenderingAndNotPaused() throws Exception {
        StartApp.launch(0x20000);
        GearView view = GearActivity.getView();
        GameLoop loop = view.m_loop;
        assertTrue(loop.isAlive());
        assertSame(loop, GameLoop.s_theLoop);
        // launch reported a 1920 by 1080 surface, which reached the loop's size fields.
        assertEquals(1920, loop.m_width);
        assertEquals(1080, loop.m_height);
        view.surfaceCreated(view.getHolder());
        // A second surfaceCreated reuses the running loop rather than starting another.
        assertSame(loop, view.m_loop);
        
        // A StringBuffer, because the loop thread appends while the test thread reads.
        final StringBuffer ran = new StringBuffer();
        // Destroying the surface stops rendering, so "a" stays queued.
        view.surfaceDestroyed(view.getHolder());
        GameLoop.RunOnNextTick(() -> ran.append("a"));
        GameLoop.Sleep(100);
        assertEquals("", ran.toString());
        view.surfaceCreated(view.getHolder());
        // Pausing the activity pauses the loop, so "b" queues behind "a".
        StartApp.s_controller.pause();
        GameLoop.RunOnNextTick(() -> ran.append("b"));
        GameLoop.Sleep(100);
        assertEquals("", ran.toString());
        StartApp.s_controller.resume();
        // Resuming drains both in queue order, giving "ab".
        waitFor(() -> ran.toString().equals("ab"));
        
        StartApp.close();
        // close waits for the loop thread, which has stopped by then.
        assertFalse(loop.isAlive());
    }
    
    @Test
    public void resumeWaitsWhileLockedThenMovesTheTaskBackIfAsked() {
        MainActivity activity = StartApp.launch(0x20000);
        StartApp.s_controller.pause();
        GameLoop.s_bLocked = true;
        GameLoop.s_bForceMinimizeOnResume = true;
        // Clears the lock from another thread after 300 ms; resume must wait for it, or IsLocked
        // would still be true below.
        new Thread(() -> { GameLoop.Sleep(300); GameLoop.s_bLocked = false; }).start();
        StartApp.s_controller.resume();
        // Reset at once, because this static flag would otherwise move the task back in later
        // tests.
        GameLoop.s_bForceMinimizeOnResume = false;
        assertFalse(GameLoop.IsLocked());
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(GameLoop.s_theLoop.m_abPaused.get());
    }
    
    @Test
    public void touchesReachTheNativeGamePacked() {
        StartApp.launch(0x20000);
        GearView view = GearActivity.getView();
        GameLoop loop = view.m_loop;
        NativeGame game = new NativeGame();
        // Swapping in NativeGame records what onTouchEvent hands the native side; its constructor
        // also replaced s_theLoop.
        view.m_loop = game;
        MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
        ids[1].id = 1;
        MotionEvent.PointerCoords[] xy = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
        xy[0].x = 1; xy[0].y = 2; xy[1].x = 3; xy[1].y = 4;
        // Two pointers at (1,2) and (3,4) arrive packed as x0, y0, x1, y1.
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, ids, xy, 0, 0, 1, 1, 0, 0, 0, 0));
        assertArrayEquals(new float[] { 1, 2, 3, 4 }, game.m_xy, 0);
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 6, 0));
        assertArrayEquals(new float[] { 5, 6 }, game.m_xy, 0);
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 6, 0));
        // Lifting the finger sends an empty array, and a cancel does the same.
        assertEquals(0, game.m_xy.length);
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 6, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 5, 6, 0));
        assertEquals(0, game.m_xy.length);
        // Restores both references, so later steps and close reach the real loop.
        view.m_loop = GameLoop.s_theLoop = loop;
    }
    
    @Test
    public void backAsksToExitWithTheGivenTextsAndExitFinishesOnTheNextTick() {
        MainActivity activity = StartApp.launch(0x20000);
        AlertDialog dialog = pressBack(activity);
        assertEquals("Exit game?", shadowOf(dialog).getMessage());
        assertEquals("Continue", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        // Continue only dismisses the dialog; after a tick's wait, the activity is still running.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        GameLoop.Sleep(100);
        assertFalse(activity.isFinishing());
        
        // The exit texts are the message, positive and negative, in that order, as the next
        // asserts show.
        activity.setExitTexts("Quit?", "Yes", "No");
        dialog = pressBack(activity);
        assertEquals("Quit?", shadowOf(dialog).getMessage());
        assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The exit finishes on the loop thread's next tick, so the test polls rather than checking
        // at once.
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
    
    @Test
    public void theNativeGameMayTakeBackAndIsToldToPause() {
        MainActivity activity = StartApp.launch(0x20000);
        GameLoop loop = GameLoop.s_theLoop;
        // Creating it makes it s_theLoop, so the back key and the pause reach it.
        NativeGame game = new NativeGame();
        game.m_bTakesBack = true;
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // When the game takes back, no new dialog appears and the game is not told to pause.
        assertSame(before, pressBack(activity));
        assertEquals(0, game.m_pauses);
        key(activity, KeyEvent.KEYCODE_POWER);
        assertEquals(1, game.m_pauses);
        game.m_bTakesBack = false;
        assertTrue(pressBack(activity).isShowing());
        // Showing the exit dialog also tells the game to pause, bringing the count to 2.
        assertEquals(2, game.m_pauses);
        GameLoop.s_theLoop = loop;
    }
    
    @Test
    public void onScreenKeyboardCollectsTextUntilBackHidesIt() {
        MainActivity activity = StartApp.launch(0x20000);
        GearView view = GearActivity.getView();
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(view.onCheckIsTextEditor());
        GameLoop.s_strTextOSK = "";
        GameLoop.s_theLoop.ShowOSK();
        idle();
        assertTrue(shadowOf(imm).isSoftInputVisible());
        // Committing "ab", then DEL, then ENTER leaves "a\n": DEL drops the last character and
        // ENTER appends a newline.
        view.onCreateInputConnection(new EditorInfo()).commitText("ab", 1);
        key(activity, KeyEvent.KEYCODE_DEL);
        key(activity, KeyEvent.KEYCODE_ENTER);
        assertEquals("a\n", GameLoop.s_strTextOSK);
        // Three DELs on the two characters empty the text; the extra DEL on empty text leaves it
        // empty.
        key(activity, KeyEvent.KEYCODE_DEL);
        key(activity, KeyEvent.KEYCODE_DEL);
        key(activity, KeyEvent.KEYCODE_DEL);
        assertEquals("", GameLoop.s_strTextOSK);
        
        // Back reaches the view before the input method; it hides the keyboard and is consumed.
        assertTrue(view.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        idle();
        assertFalse(GameLoop.s_theLoop.IsOSKVisible());
        assertFalse(shadowOf(imm).isSoftInputVisible());
        // With the keyboard hidden, ENTER no longer adds to the text.
        key(activity, KeyEvent.KEYCODE_ENTER);
        assertEquals("", GameLoop.s_strTextOSK);
    }
    
    @Test
    public void nativeErrorShowsFatalErrorAndTheAppKeepsRunning() {
        MainActivity activity = StartApp.launch(0x20000);
        activity.processError("no assets");
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Fatal error", shadowOf(dialog).getTitle());
        assertEquals("no assets", shadowOf(dialog).getMessage());
        // For this error, the neutral button only dismisses, unlike the startup error, which
        // finishes the activity.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
    }
    
    @Test
    public void setPortraitRequestsTheSensorOrientation() {
        MainActivity activity = StartApp.launch(0x20000);
        activity.SetPortrait(true);
        assertTrue(activity.IsPortrait());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        activity.SetPortrait(false);
        assertFalse(activity.IsPortrait());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
    }
    
    @Test
    public void backgroundMusicPlaysPausesResumesAndStops() throws Exception {
        StartApp.launch(0x20000);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        GearAudio audio = new GearAudio();
        audio.setVolumeBg(0.5f); // no player: not kept
        assertFalse(audio.playBg("missing.ogg", false));
        // The volume set before any player existed was not kept, so the first track plays at full
        // volume 1.
        assertTrue(audio.playBg("bg.ogg", true));
        assertTrue(audio.isPlayingBg());
        assertEquals(1f, player(audio).getLeftVolume(), 0);
        // A volume set while a player exists is kept and also applies to the next track.
        audio.setVolumeBg(0.3f);
        String file = File.createTempFile("music", ".ogg").getAbsolutePath();
        assertTrue(audio.playBg(file, false));
        assertEquals(0.3f, player(audio).getLeftVolume(), 0);
        // Volumes are clamped to 0..1: 1.4 plays at 1 and -0.2 at 0.
        audio.setVolumeBg(1.4f);
        assertEquals(1f, player(audio).getLeftVolume(), 0);
        audio.setVolumeBg(-0.2f);
        assertEquals(0f, player(audio).getLeftVolume(), 0);
        // On the 60 s track, idling 2500 ms of main looper time advances playback to 2.5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(2.5f, audio.getPositionBg(), 0.01f);
        
        audio.pauseBg();
        assertTrue(audio.isPausedBg());
        assertFalse(audio.isPlayingBg());
        assertEquals(2.5f, audio.getPositionBg(), 0.01f);
        audio.resumeBg();
        idle();
        assertFalse(audio.isPausedBg());
        // Resuming continues from the position held while paused.
        assertEquals(2.5f, audio.getPositionBg(), 0.01f);
        audio.pauseBg();
        // With the load failing and invalid states emulated, a seek on the unloaded player would
        // raise an error.
        ShadowMediaPlayer.addException(DataSource.toDataSource(file), new IOException("corrupt"));
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        audio.resumeBg(); // the file no longer loads: no seek on the unloaded player
        assertEquals(ShadowMediaPlayer.State.IDLE, player(audio).getState());
        
        audio.stopBg();
        assertFalse(audio.isPlayingBg());
        // After stopBg there is nothing left to resume.
        audio.resumeBg();
        assertFalse(audio.isPlayingBg());
    }
}
