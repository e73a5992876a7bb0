package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/* Stand-in for Amazon's In-App Purchasing SDK, which no registry serves: only what
 * com.billing.AmazonBilling calls, answering on the main thread from its own state. Its catalogue
 * (sku -> price) is what a test or run puts in; a purchase waits on the purchase screen, which
 * completes it only when a test's own answerPurchase(true) pays, so no receipt exists otherwise. */
public final class PurchasingService {
    
    public static final Map<String, String> CATALOGUE = new HashMap<String, String>();
    static final Map<String, Receipt> s_receipts = new LinkedHashMap<String, Receipt>(); // unfulfilled, by id
    static PurchasingListener s_listener = null;
    static String s_strPendingSku = null;
    static int s_nextReceipt = 1;
    
    public static void registerListener(Context context, PurchasingListener listener) {
        s_listener = listener;
    }
    
    public static void getUserData() {
        post(() -> s_listener.onUserDataResponse(new UserDataResponse(UserDataResponse.RequestStatus.SUCCESSFUL)));
    }
    
    public static void getProductData(Set<String> skus) {
        Map<String, Product> products = new HashMap<String, Product>();
        for (String sku : skus)
            if (CATALOGUE.containsKey(sku))
                products.put(sku, new Product(sku, CATALOGUE.get(sku)));
        post(() -> s_listener.onProductDataResponse(new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL, products)));
    }
    
    /**
     * The reset argument is ignored, and every unfulfilled receipt comes back each time; the SDK
     * with reset false gives only what changed since the last call.
     */
    public static void getPurchaseUpdates(boolean reset) {
        ArrayList<Receipt> receipts = new ArrayList<Receipt>(s_receipts.values());
        post(() -> s_listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, receipts, false)));
    }
    
    public static void purchase(String sku) {
        boolean owned = false;
        for (Receipt r : s_receipts.values())
            owned |= r.getSku().equals(sku);
        if (!CATALOGUE.containsKey(sku) || owned)
            respond(owned ? PurchaseResponse.RequestStatus.ALREADY_PURCHASED : PurchaseResponse.RequestStatus.INVALID_SKU, null);
        else
            s_strPendingSku = sku;
    }
    
    /**
     * The purchase screen's answer, for a test's own call: paid makes the receipt; otherwise the
     * purchase fails as cancelled.
     */
    public static void answerPurchase(boolean paid) {
        Receipt receipt = null;
        if (paid) {
            receipt = new Receipt("receipt" + s_nextReceipt++, s_strPendingSku);
            s_receipts.put(receipt.getReceiptId(), receipt);
        }
        s_strPendingSku = null;
        respond(paid ? PurchaseResponse.RequestStatus.SUCCESSFUL : PurchaseResponse.RequestStatus.FAILED, receipt);
    }
    
    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        if (result == FulfillmentResult.FULFILLED)
            s_receipts.remove(receiptId);
    }
    
    static void respond(PurchaseResponse.RequestStatus status, Receipt receipt) {
        post(() -> s_listener.onPurchaseResponse(new PurchaseResponse(status, receipt)));
    }
    
    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
