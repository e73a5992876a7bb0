package com.seldera.gear;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.graphics.PixelFormat;
import android.os.Looper;

import com.amazon.device.iap.PurchasingService;
import com.billing.Billing;
import com.android.vending.billing.InAppBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start: Robolectric launches the launcher activity as Android does, given what the
 * device and the host would give it (OpenGL ES, the Play Store's billing stand-in bound, the
 * surface created). Run it with: mvn -q test -Dtest=StartApp (add -Dinstaller=com.amazon.venezia
 * for an install from the Amazon Appstore).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    
    public static InAppBillingService s_store = null;
    public static ActivityController<? extends GearActivity> s_controller = null;
    
    /**
     * Puts the SKUs and prices given in pairs into both stores' catalogues and binds the Play one.
     */
    public static InAppBillingService openStores(String... catalogue) {
        Application app = RuntimeEnvironment.getApplication();
        s_store = new InAppBillingService(app);
        // Cleared so skus do not carry over from an earlier test.
        PurchasingService.CATALOGUE.clear();
        // Arguments come as sku, price pairs, so an odd count throws at the last sku.
        for (int i = 0; i < catalogue.length; i += 2) {
            s_store.putSku(catalogue[i], catalogue[i + 1]);
            PurchasingService.CATALOGUE.put(catalogue[i], catalogue[i + 1]);
        }
        // Binding this action in the Play package hands back s_store.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
            new ComponentName("com.android.vending", "InAppBillingService"), s_store);
        return s_store;
    }
    
    /**
     * Launches the launcher activity on a device with the given OpenGL ES version, then creates
     * its surface as the device would.
     */
    public static MainActivity launch(int glEsVersion) {
        // Empty stores are opened if none are, so Billing still finds a service to bind.
        if (s_store == null)
            openStores();
        ConfigurationInfo gl = new ConfigurationInfo();
        // Major version in the high 16 bits, minor in the low: 0x20000 is 2.0.
        gl.reqGlEsVersion = glEsVersion;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((ActivityManager)app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
        // setup runs create, start and resume in turn.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        s_controller = controller;
        GearView view = GearActivity.getView();
        // There is no view when OpenGL ES is too old, so there is no surface to create.
        if (view != null) {
            view.surfaceCreated(view.getHolder());
            // Landscape 1920 x 1080, the size the game loop records.
            view.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, 1920, 1080);
        }
        // Runs the work the launch posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }
    
    /**
     * Ends the activity, its game loop and the billing checks, as leaving the app does.
     */
    public static void close() throws InterruptedException {
        // Cleared even when nothing was launched, so the next launch opens fresh stores.
        s_store = null;
        if (s_controller == null)
            return;
        // Taken before destroy, while the activity still holds the view.
        GearView view = s_controller.get().m_view;
        s_controller.pause().stop().destroy();
        // Joined so no loop thread outlives the test. It waits at most 5 s.
        if (view != null && view.m_loop != null)
            view.m_loop.join(5000);
        s_controller = null;
    }
    
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        // The installer comes from -Dinstaller and defaults to the Play Store.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), System.getProperty("installer", "com.android.vending"));
        openStores("happy_chef_full", "$5.49", "happy_chef_1000_points", "$1.19", "happy_chef_5000_points", "$3.29");
        MainActivity activity = launch(0x20000);
        // Waits at most 100 x 50 ms, 5 s in all, for the store's prices to be cached.
        for (int i = 0; i < 100 && !Billing.getSharedPreferences().contains("happy_chef_full_price"); ++i)
            GameLoop.Sleep(50); // the billing checks cache the store's prices
        System.out.println("CanBuy " + activity.m_billing.CanBuy());
        for (String sku : new String[] { "happy_chef_full", "happy_chef_1000_points", "happy_chef_5000_points" })
            System.out.println(sku + " " + activity.m_billing.GetPrice(sku));
        close();
    }
}
