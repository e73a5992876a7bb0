/*
 * Connects Billing to the Amazon in-app purchasing service for installs made by that store. init
 * registers one listener instance; onStart asks for the prices of every SKU already keyed in
 * Billing.s_prices, and onResume asks for the user and for owned receipts. The listener callbacks
 * arrive later and write into SharedPreferences and Billing.s_prices, which isBought, getPrice and
 * canBuy then read, so those answers lag until the responses come.
 */
package com.billing;

import android.app.Activity;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.HashSet;

//==================== Amazon Billing ==================================
// Keeps its state as Billing's Google side does: receipt ids in sku + "_bought", prices in
// sku + "_price" and Billing.s_prices.
public class AmazonBilling implements PurchasingListener
{
	/**
	 * False until a successful user data response arrives; a later failed one sets it back to
	 * false.
	 */
	static boolean s_bCanBuy = false;
	
	public static boolean isSupported()
	{
		Activity activity = Billing.getActivity();
		// Comparing with the constant first turns a null installer name into a plain false.
		return "com.amazon.venezia".equals(activity.getPackageManager().getInstallerPackageName(activity.getPackageName()));
	}
	
	public static void init()
	{
		PurchasingService.registerListener(Billing.getActivity().getApplicationContext(), new AmazonBilling());
	}
	
	public static void onStart()
	{
		// Copies the key set, so the request gets its own set and not a live view of the map.
		PurchasingService.getProductData(new HashSet<String>(Billing.s_prices.keySet()));
	}
	
	public static void onResume()
	{
		PurchasingService.getUserData();
		PurchasingService.getPurchaseUpdates(false);
	}
	
	public static boolean canBuy() { return s_bCanBuy; }
	
	/**
	 * An empty receipt id, which clearBoughtState writes, counts as not bought.
	 */
	public static boolean isBought(String sku) { return !TextUtils.isEmpty(Billing.getSharedPreferences().getString(sku + "_bought", "")); }
	
	public static String getPrice(String sku) { return Billing.s_prices.get(sku); }
	
	public static void buy(String sku)
	{
		// Makes no request for a SKU that already holds a receipt, so an owned item isn't
		// purchased twice.
		if (isBought(sku))
		{
			Billing.Logd(sku + " bought already");
			return;
		}
		PurchasingService.purchase(sku);
	}
	
	public static void clearBoughtState(String sku)
	{
		String receiptId = Billing.getSharedPreferences().getString(sku + "_bought", "");
		if (TextUtils.isEmpty(receiptId))
		{
			Billing.Logd("can't consume unbought " + sku);
			return;
		}
		// Reports the receipt as fulfilled, then empties the local receipt so isBought turns false
		// at once.
		PurchasingService.notifyFulfillment(receiptId, FulfillmentResult.FULFILLED);
		Billing.Logd("Successfully consumed sku: " + sku);
		setBought(sku, "");
	}
	
	static void setBought(String sku, String receiptId)
	{
		SharedPreferences.Editor editor = Billing.getSharedPreferencesEditor();
		editor.putString(sku + "_bought", receiptId);
		editor.commit();
	}
	
	public void onUserDataResponse(UserDataResponse response)
	{
		s_bCanBuy = response.getRequestStatus() == UserDataResponse.RequestStatus.SUCCESSFUL;
	}
	
	public void onProductDataResponse(ProductDataResponse response)
	{
		// On failure, the defaults or cached prices in s_prices stay as they were.
		if (response.getRequestStatus() != ProductDataResponse.RequestStatus.SUCCESSFUL)
		{
			Billing.Logd("Failed to get the prices: " + response.getRequestStatus());
			return;
		}
		SharedPreferences.Editor editor = Billing.getSharedPreferencesEditor();
		// Only SKUs the store returned are updated; a SKU it doesn't know keeps its earlier price.
		for (Product product : response.getProductData().values())
		{
			Billing.s_prices.put(product.getSku(), product.getPrice());
			editor.putString(product.getSku() + "_price", product.getPrice());
		}
		editor.commit();
	}
	
	public void onPurchaseResponse(PurchaseResponse response)
	{
		Billing.Logd("Purchase: " + response.getRequestStatus());
		// Any other status, such as a failed or unavailable item, leaves the stored state
		// unchanged.
		if (response.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL)
			setBought(response.getReceipt().getSku(), response.getReceipt().getReceiptId());
		else if (response.getRequestStatus() == PurchaseResponse.RequestStatus.ALREADY_PURCHASED)
			PurchasingService.getPurchaseUpdates(true); // brings back the owned receipt
	}
	
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response)
	{
		if (response.getRequestStatus() != PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL)
		{
			Billing.Logd("Failed to read purchases: " + response.getRequestStatus());
			return;
		}
		for (Receipt receipt : response.getReceipts())
			setBought(receipt.getSku(), receipt.getReceiptId());
		// Each further page arrives in another call of this method, until hasMore is false.
		if (response.hasMore())
			PurchasingService.getPurchaseUpdates(false);
	}
}
//==================== The End of Amazon Billing ==================================
