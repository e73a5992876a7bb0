/*
 * Exercises Billing through a real MainActivity launch. StartApp.openStores fills both stores'
 * catalogues, launch starts the activity and waits for the connection checks, and the tests then
 * drive Buy, IsBought, GetPrice and ClearBoughtState against the stores. On the Play side,
 * purchases are answered through the screen the activity starts for result; on the Amazon side,
 * through PurchasingService.answerPurchase. tearDown closes the activity after every test, so each
 * launch starts fresh.
 */
package com.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.amazon.device.iap.PurchasingService;
import com.android.vending.billing.InAppBillingService;
import com.seldera.gear.MainActivity;
import com.seldera.gear.StartApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    
    /**
     * MORE_POINTS is left out of some catalogues, so its price falls back to the default.
     */
    static final String FULL = "happy_chef_full", POINTS = "happy_chef_1000_points", MORE_POINTS = "happy_chef_5000_points";
    
    MainActivity m_activity;
    Billing m_billing;
    
    @After
    public void tearDown() throws Exception {
        StartApp.close();
    }
    
    /**
     * Launches the app and waits for the billing checks that connecting to the store starts.
     */
    Billing launch() throws InterruptedException {
        m_activity = StartApp.launch(0x20000);
        m_billing = m_activity.m_billing;
        // A timed join returns after at most 5 s whether or not the checks finished.
        m_billing.m_threadBackgroundChecks.join(5000);
        return m_billing;
    }
    
    static Intent paidBy(InAppBillingService store, String sku) {
        // Pays for the SKU directly at the store, as a purchase made outside the app would.
        return store.pay(new Intent().putExtra("sku", sku));
    }
    
    /**
     * The purchase screen that Buy opened answers: paid, or left unpaid.
     */
    void answerPurchase(boolean paid) {
        ShadowActivity.IntentForResult screen = shadowOf(m_activity).getNextStartedActivityForResult();
        assertEquals(Billing.BILLING_RESPONSE, screen.requestCode);
        // A paid answer carries the store's payment data; a cancelled one carries no data.
        shadowOf(m_activity).receiveResult(screen.intent, paid ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
            paid ? StartApp.s_store.pay(screen.intent) : null);
    }
    
    @Test
    public void pricesComeFromDefaultsThenTheCacheThenTheStore() throws Exception {
        // The app's preferences are named after the activity, so this seeds the price cache before
        // launch.
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0).edit()
            .putString(POINTS + "_price", "1,09 €").commit();
        StartApp.openStores(FULL, "$5.49");
        launch();
        // FULL comes from the store, which overrides any default. POINTS is absent from this
        // catalogue, so it keeps the cached "1,09 €". MORE_POINTS is in neither, so it falls back
        // to the default "$2.99".
        assertEquals("$5.49", m_billing.GetPrice(FULL));
        assertEquals("1,09 €", m_billing.GetPrice(POINTS));
        assertEquals("$2.99", m_billing.GetPrice(MORE_POINTS));
        assertEquals("$5.49", Billing.getSharedPreferences().getString(FULL + "_price", null));
    }
    @Test
    public void ownedPurchasesComeBackOnConnectFollowingContinuations() throws Exception {
        InAppBillingService store = StartApp.openStores(FULL, "$4.99", POINTS, "$0.99", MORE_POINTS, "$2.99");
        paidBy(store, FULL);
        paidBy(store, POINTS);
        paidBy(store, MORE_POINTS); // on the second page
        // Launching after the payments means the purchases can only be found by reading owned
        // items across pages.
        launch();
        assertTrue(m_billing.IsBought(FULL));
        assertTrue(m_billing.IsBought(POINTS));
        assertTrue(m_billing.IsBought(MORE_POINTS));
    }
    
    @Test
    public void buyMarksBoughtOnlyWhenThePurchaseIsPaidAndOnlyOnce() throws Exception {
        StartApp.openStores(FULL, "$4.99", POINTS, "$0.99");
        launch();
        m_billing.Buy(FULL);
        answerPurchase(true);
        assertTrue(m_billing.IsBought(FULL));
        m_billing.Buy(POINTS);
        answerPurchase(false);
        assertFalse(m_billing.IsBought(POINTS));
        
        // A second Buy of a bought SKU starts no purchase screen.
        m_billing.Buy(FULL);
        assertNull(shadowOf(m_activity).peekNextStartedActivityForResult());
    }
    
    @Test
    public void buyOfAnOwnedSkuMarksItBoughtAndARefusedOneChangesNothing() throws Exception {
        InAppBillingService store = StartApp.openStores(FULL, "$4.99");
        launch();
        paidBy(store, FULL); // owned, but not known to the app
        // Buying an item the store already holds opens no screen; the test expects "?" as its
        // stored bought value.
        m_billing.Buy(FULL);
        assertEquals("?", Billing.getSharedPreferences().getString(FULL + "_bought", null));
        m_billing.Buy(POINTS); // not in the catalogue: ITEM_UNAVAILABLE
        assertFalse(m_billing.IsBought(POINTS));
        assertNull(shadowOf(m_activity).peekNextStartedActivityForResult());
    }
    
    @Test
    public void canBuyOnceTheStoreIsConnected() throws Exception {
        launch();
        assertTrue(m_billing.CanBuy());
        StartApp.close();
        // Declaring the bind action unbindable makes the second launch fail to connect.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        assertFalse(launch().CanBuy());
    }
    
    @Test
    public void clearBoughtStateConsumesABoughtSkuOnly() throws Exception {
        InAppBillingService store = StartApp.openStores(FULL, "$4.99", MORE_POINTS, "$2.99");
        launch();
        m_billing.Buy(FULL);
        answerPurchase(true);
        m_billing.ClearBoughtState(FULL);
        assertFalse(m_billing.IsBought(FULL));
        m_billing.Buy(FULL); // consumed at the store, so it sells again
        answerPurchase(false);
        
        paidBy(store, MORE_POINTS);
        m_billing.Buy(MORE_POINTS);
        m_billing.ClearBoughtState(MORE_POINTS);
        // A SKU marked bought through the already-owned path stays bought after ClearBoughtState.
        assertTrue(m_billing.IsBought(MORE_POINTS));
        // Clearing a SKU that was never bought changes nothing.
        m_billing.ClearBoughtState(POINTS);
        assertFalse(m_billing.IsBought(POINTS));
    }
    
    @Test
    public void theActivityBindsBillingAndItsDestroyUnbinds() throws Exception {
        RuntimeEnvironment.getApplication().getPackageManager().setInstallerPackageName("com.seldera.gear", "com.android.vending");
        launch();
        assertFalse(m_billing.IsAmazon());
        // Launch binds exactly one service connection, and closing the activity unbinds it.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
        StartApp.close();
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }
    
    @Test
    public void amazonAppstoreInstallsGoThroughAmazonBilling() throws Exception {
        RuntimeEnvironment.getApplication().getPackageManager().setInstallerPackageName("com.seldera.gear", "com.amazon.venezia");
        StartApp.openStores(FULL, "$5.49", POINTS, "$0.99");
        launch();
        assertTrue(m_billing.IsAmazon());
        // An Amazon install binds no Play service at all.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
        assertTrue(m_billing.CanBuy());
        assertEquals("$5.49", m_billing.GetPrice(FULL));
        assertEquals("$5.49", Billing.getSharedPreferences().getString(FULL + "_price", null));
        
        m_billing.Buy(FULL);
        PurchasingService.answerPurchase(true);
        m_billing.Buy(POINTS);
        PurchasingService.answerPurchase(false);
        // Idling the main looper lets the queued purchase answers reach AmazonBilling before the
        // bought states are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(m_billing.IsBought(FULL));
        assertFalse(m_billing.IsBought(POINTS));
        m_billing.ClearBoughtState(FULL);
        assertFalse(m_billing.IsBought(FULL));
    }
}
