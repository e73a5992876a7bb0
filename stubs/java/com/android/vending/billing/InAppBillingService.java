package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Play Store's in-app billing service, the binder behind the intent
 * com.android.vending.billing.InAppBillingService.BIND. It answers from its own state: the
 * catalogue that a test or run puts in (putSku) and the purchases owned, of which there are none
 * until a test's own pay() makes one. Its purchase screen (BUY_INTENT) answers unpaid unless pay()
 * is called for it.
 */
public class InAppBillingService extends IInAppBillingService.Stub {
    
    static final int PAGE = 2; // purchases per getPurchases answer
    
    final Context m_context;
    final Map<String, String> m_catalogue = new LinkedHashMap<String, String>(); // sku -> price
    final Map<String, String> m_owned = new LinkedHashMap<String, String>(); // token -> sku
    int m_nextToken = 1;
    
    public InAppBillingService(Context context) {
        m_context = context;
    }
    
    public synchronized void putSku(String sku, String price) {
        m_catalogue.put(sku, price);
    }
    
    /**
     * The purchase screen paid: the BUY_INTENT's SKU becomes owned, and the result data that the
     * screen hands back to the app is returned.
     */
    public synchronized Intent pay(Intent buyIntent) {
        String token = "token" + m_nextToken++;
        m_owned.put(token, buyIntent.getStringExtra("sku"));
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchaseData(token))
            .putExtra("INAPP_DATA_SIGNATURE", "");
    }
    
    public synchronized int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only "inapp" counts as supported, where Play also answers 0 for "subs" on version 3.
        return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
    }
    
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
            if (m_catalogue.containsKey(sku))
                details.add(json("productId", sku, "type", type, "price", m_catalogue.get(sku)));
        Bundle b = response(0);
        b.putStringArrayList("DETAILS_LIST", details);
        return b;
    }
    
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!m_catalogue.containsKey(sku))
            return response(4); // ITEM_UNAVAILABLE
        if (m_owned.containsValue(sku))
            return response(7); // ITEM_ALREADY_OWNED
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
            .putExtra("sku", sku);
        Bundle b = response(0);
        b.putParcelable("BUY_INTENT", PendingIntent.getActivity(m_context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return b;
    }
    
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> items = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
        ArrayList<String> tokens = new ArrayList<String>(m_owned.keySet());
        int from = continuationToken == null ? 0 : Integer.parseInt(continuationToken);
        for (int i = from; i < tokens.size() && i < from + PAGE; ++i) {
            items.add(m_owned.get(tokens.get(i)));
            data.add(purchaseData(tokens.get(i)));
            // Signatures stay empty, where Play signs each purchase data string.
            signatures.add("");
        }
        Bundle b = response(0);
        b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        if (from + PAGE < tokens.size())
            b.putString("INAPP_CONTINUATION_TOKEN", String.valueOf(from + PAGE));
        return b;
    }
    
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return m_owned.remove(purchaseToken) != null ? 0 : 8; // OK or ITEM_NOT_OWNED
    }
    
    String purchaseData(String token) {
        return json("packageName", m_context.getPackageName(), "productId", m_owned.get(token),
            "purchaseState", 0, "purchaseToken", token);
    }
    
    static Bundle response(int code) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", code);
        return b;
    }
    
    static String json(Object... keysAndValues) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2)
                o.put((String)keysAndValues[i], keysAndValues[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o.toString();
    }
}
