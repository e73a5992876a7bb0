/*
 * Launcher activity that loads the native library and forwards each lifecycle step and activity
 * result to one Billing instance created in onCreate.
 */
package com.seldera.gear;

import android.content.Intent;
import android.os.Bundle;

import com.billing.Billing;

/**
 * The launcher activity: binds the native game and joins in-app purchases to it.
 */
public class MainActivity extends GearActivity {
    
    public Billing                           m_billing = null;
    
    protected void onBindNatives() {
        System.loadLibrary("gear");
    }
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_billing = new Billing();
        // Billing exists and has its JNI set up before onStart forwards to it.
        m_billing.nativeSetupJNI();
    }
    
    protected void onStart() {
        super.onStart();
        m_billing.onStart();
    }
    
    protected void onResume() {
        super.onResume();
        m_billing.onResume();
    }
    
    protected void onStop() {
        super.onStop();
        m_billing.onStop();
    }
    
    protected void onDestroy() {
        // Billing is torn down before super.onDestroy, while the activity is still alive.
        m_billing.onDestroy();
        super.onDestroy();
    }
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results from the purchase screen reach Billing here.
        m_billing.onActivityResult(requestCode, resultCode, data);
    }
}
