/*
 * Wraps in-app billing for one-time store items, keeping purchase tokens and prices in the
 * activity's private SharedPreferences under the keys sku + "_bought" and sku + "_price". When
 * AmazonBilling.isSupported() is true, every call is handed to AmazonBilling; otherwise the
 * constructor binds to the com.android.vending billing service. Once that service reports billing
 * as supported, a background thread reads owned purchases and current prices, retrying every ten
 * seconds until both succeed or onDestroy clears m_bRunning. Buy starts the purchase flow with
 * request code BILLING_RESPONSE, onActivityResult stores the returned token, and ClearBoughtState
 * consumes that token and blanks it.
 */
package com.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.seldera.gear.GameLoop;
import com.seldera.gear.GearActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

//==================== Google * Billing ==================================
public class Billing
{
	public static final String TAG = "Billing";
    public static void Logi(String text) { Log.i(TAG, text); }
    public static void Logd(String text) { Log.d(TAG, text); }
    public static void Loge(String text) { Log.e(TAG, text); }
    public static void Logw(String text) { Log.w(TAG, text); }
    /**
     * Each billing call goes through the single activity returned by GearActivity.getInstance(),
     * so that activity must exist before this class is built or used.
     */
    static public Activity getActivity() { return GearActivity.getInstance(); }
	
	public native void nativeSetupJNI();
	
	/**
	 * Billing API version passed to every service call; the bundle keys read below are the ones
	 * this version returns.
	 */
	static final int API = 3;
	static final int BILLING_MAGIC_NUMBER = 1111;	
	/**
	 * Request code passed to startIntentSenderForResult in Buy; onActivityResult only handles
	 * results that carry this same code.
	 */
	static final int BILLING_RESPONSE = BILLING_MAGIC_NUMBER;
	static final String INAPP = "inapp";

	/**
	 * Shared across instances: maps each known SKU to its display price, and its key set is also
	 * the list of SKUs whose prices the background thread requests.
	 */
	static HashMap<String, String> s_prices = new HashMap<String, String>();
		
	private IInAppBillingService m_service = null;
	private ServiceConnection m_serviceConnection = null;
	/**
	 * Both flags start false and are set only by the background thread; the thread keeps looping
	 * until both are true.
	 */
	private boolean m_bPurchasesChecked = false;
	private boolean m_bPricesUpdated = false;
	private boolean m_bServiceBinded = false;
	/**
	 * Cleared by onDestroy to make the background thread stop at its next check.
	 */
	private boolean m_bRunning = true;
		
    /*
    * Success
    */
   public static final int BILLING_RESPONSE_RESULT_OK = 0;

   /**
    * User pressed back or canceled a dialog
    */
   public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

   /**
    * Billing API version is not supported for the type requested
    */
   public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

   /**
    * Requested product is not available for purchase
    */
   public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;

   /**
    * Invalid arguments provided to the API. This error can also indicate
    * that the application was not correctly signed or properly set up
    * for in-app billing in Google Play, or does not have the necessary
    * permissions in its manifest
    */
   public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;

   /**
    * Fatal error during the API action
    */
   public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

   /**
    * Failure to purchase since item is already owned
    */
   public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

   /**
    * Failure to consume since item is not owned
    */
   public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	/**
	 * Started from onServiceConnected after isBillingSupported returns OK, so m_service is
	 * non-null when run begins.
	 */
	Thread m_threadBackgroundChecks = new Thread()
	{
        @Override
        public void run()
        {
        	while ((m_bRunning) && ((!m_bPurchasesChecked) || (!m_bPricesUpdated)))
        	{
                if (!m_bPurchasesChecked)
                {
        			// Stays true only if every page of purchases is read without error; any
        			// failure leaves m_bPurchasesChecked false so the whole list is read again on
        			// the next pass.
        			boolean purchasesChecked = true;
        			
        			// Null asks for the first page; each later call passes the token the previous
        			// page returned.
        			String continuation = null;
        			do
        			{
        				Bundle bundle;
        				
						try
						{
							bundle = m_service.getPurchases(API, packageName(), INAPP, continuation);
						}
						catch (RemoteException e)
						{
							Logd("Failed to read purchases " + e.toString());
							purchasesChecked = false;
							break;
						}
        				
		        		int responseCode = responseCodeBundle(bundle);
		        		
		        		if (BILLING_RESPONSE_RESULT_OK != responseCode)
		        		{
		        			Logd("Failed to read purchases " + responseDesc(responseCode));
		        			purchasesChecked = false;
		        			break;
		        		}
		        		
		        		// The three parallel lists must all be present; only the item and data
		        		// lists are read, and they are indexed together.
		        		if (!bundle.containsKey("INAPP_PURCHASE_ITEM_LIST")
		        				|| !bundle.containsKey("INAPP_PURCHASE_DATA_LIST")
		        				|| !bundle.containsKey("INAPP_DATA_SIGNATURE_LIST"))
		        		{
		        			Logd("Bundle returned from getPurchases() doesn't contain required fields.");
		        			purchasesChecked = false;
		        			break;
		        		}
		        		
		                ArrayList<String> ownedSkus = bundle.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
		                ArrayList<String> purchaseDataList = bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		                SharedPreferences.Editor editor = getSharedPreferencesEditor();
		                // Index i in purchaseDataList matches index i in ownedSkus, so each SKU's
		                // key is paired with the token from its own JSON record.
		                for (int i = 0; i < purchaseDataList.size(); ++i)
		                {
		                    String purchaseData = purchaseDataList.get(i);
		                    String sku = ownedSkus.get(i);
		                    Logd("Purchase: " + sku + " - " + purchaseData);
		                    try
							{
								JSONObject jo = new JSONObject(purchaseData);
								String token = jo.getString("purchaseToken");
								// Stores the token under, for example, "happy_chef_full_bought";
								// IsBought treats any non-empty value here as owned, and
								// ClearBoughtState later consumes it.
								editor.putString(sku + "_bought", token);
							}
							catch (JSONException e)
							{
								Logd("Failed to parse purchaseData: " + e.toString());
							}
		                }
		                editor.commit();
		                
	                    // if continuationToken != null, call getPurchases again 
	                    // and pass in the token to retrieve more items
		                continuation = bundle.getString("INAPP_CONTINUATION_TOKEN");
        			}
        			while(!TextUtils.isEmpty(continuation));
        			
        			m_bPurchasesChecked = purchasesChecked;
        		}
        		
        		if (!m_bPricesUpdated)
        		{	
        		    // Copies the map's keys at this moment, so only SKUs seeded in the constructor
        		    // or added earlier are queried.
        		    ArrayList<String> skuList = new ArrayList<String>();
        		    for (String sku: s_prices.keySet())
        		        skuList.add(sku);
			   	    Bundle querySkus = new Bundle();
			   	    querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
			   	    Bundle skuDetails = null;
			   	    try
					{
			   	    	skuDetails = m_service.getSkuDetails(API, packageName(), INAPP, querySkus);
					}
					catch (RemoteException e)
					{
						e.printStackTrace();
					}
			   	    int responseCode = responseCodeBundle(skuDetails);
			   	    if (responseCode != BILLING_RESPONSE_RESULT_OK) 
			   	    	Logd("Failed to get the prices: " + responseDesc(responseCode));
			   	    else if (skuDetails != null)
        		    {
		                ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
		                SharedPreferences.Editor editor = getSharedPreferencesEditor();
		                for (String thisResponse : responseList)
		                {
			        		try
							{
			        			JSONObject object = new JSONObject(thisResponse);
				                String sku = object.getString("productId");
				                String price = object.getString("price");
				                Logd("SKU " + sku + " " + price);
				                // Replaces the constructor's default or cached price with the
				                // store's price and also caches it, so the next launch shows it
				                // before the service connects.
				                s_prices.put(sku, price);
				                editor.putString(sku + "_price", price);
							}
							catch (JSONException e)
							{
								e.printStackTrace();
							}
		                }
		                editor.commit();
		                // Set once a page of details is processed, even if some entries failed to
		                // parse, so prices are not asked for again while this thread runs.
		                m_bPricesUpdated = true;
        		    }
        		}
        		
        		// Leaves at once when stopped, skipping the sleep so onDestroy does not wait out
        		// the ten seconds.
        		if (!m_bRunning)
        			return;

        		// Waits ten seconds before retrying only when a step is still unfinished; if both
        		// are done the loop condition ends the thread.
        		if (!m_bPurchasesChecked || !m_bPricesUpdated)
        			GameLoop.Sleep(10000L);
        	}
        	
			// Reached when the loop condition ends the loop; after a stop request this clears the
			// service reference that onDestroy's wait loop watches.
			if (!m_bRunning)
			{
        		m_service = null;
        		m_bServiceBinded = false;
			}
        }
	};
	
	/**
	 * Seeds default prices, overrides them with any cached prices, then picks the billing path;
	 * binding is asynchronous, so CanBuy stays false until onServiceConnected succeeds.
	 */
	public Billing()
    {
        s_prices.put("happy_chef_full", "$4.99");
        s_prices.put("happy_chef_1000_points", "$0.99");
        s_prices.put("happy_chef_5000_points", "$2.99");
        // A price cached by an earlier run replaces the hard-coded default, e.g.
        // "happy_chef_full_price" set to a local price string wins over "$4.99".
        for (String sku: s_prices.keySet())
        {
            String price = getSharedPreferences().getString(sku + "_price", null);
            if (price != null)
                s_prices.put(sku, price);
        }

        if (!AmazonBilling.isSupported())
        {
            m_serviceConnection = new ServiceConnection()
            {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service)
                {
                    Logd("service connected");

                    m_service = IInAppBillingService.Stub.asInterface(service);
                    try
                    {
                        // A non-OK code here leaves m_service null, so CanBuy returns false and
                        // the background thread is never started; on OK the thread starts.
                        int responseCode = m_service.isBillingSupported(API, packageName(), INAPP);
                        if (responseCode != BILLING_RESPONSE_RESULT_OK)
                        {
                            Logd("Failed to init billing service: " + responseDesc(responseCode));
                            m_service = null;
                        }
                        else
                            m_threadBackgroundChecks.start();
                    }
                    catch (RemoteException e)
                    {
                        Logd("Failed to init billing service: " + e.toString());
                        m_service = null;
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name)
                {
                    Logd("service disconnected");
                    // Clearing the reference makes CanBuy return false until the service connects
                    // again.
                    m_service = null;
                }
            };

            Intent serviceIntent =
                    new Intent("com.android.vending.billing.InAppBillingService.BIND");
            // Restricts the bind intent to the com.android.vending package so only that package's
            // service answers it.
            serviceIntent.setPackage("com.android.vending");
            if (!m_bServiceBinded)
            {
                getActivity().bindService(serviceIntent, m_serviceConnection, Context.BIND_AUTO_CREATE);
                m_bServiceBinded = true;
            }
        }
        else
            AmazonBilling.init();
    }
	
	/**
	 * Maps codes 0 to 8 to text by index into the split string, e.g. 3 gives "3:Billing
	 * Unavailable"; a negative code or one of 9 and up gives, e.g., "9:Unknown".
	 */
	String responseDesc(int response)
	{
		String[] arr = "0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/4:Item unavailable/5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned".split("/");
		return (response >= 0 && response < arr.length) ? arr[response] : response + ":Unknown";
	}
	
	static String packageName()
	{
		return getActivity().getPackageName();
	}
	
	/**
	 * Uses the activity's own preferences file, so stored tokens and prices belong to that
	 * activity.
	 */
	static public SharedPreferences getSharedPreferences()
	{
		return getActivity().getPreferences(Context.MODE_PRIVATE);
	}

	static public SharedPreferences.Editor getSharedPreferencesEditor()
	{
		return getSharedPreferences().edit();
	}		
	
	/**
	 * Turns a RESPONSE_CODE value into an int: null counts as OK, an Integer or Long is narrowed
	 * to int, and any other type throws a RuntimeException that is not caught in this class.
	 */
	int responseCodeObject(Object o)
	{
        int responseCode;
        if (o == null)
        {
            Logd("Bundle with null response code, assuming OK (known issue)");
            responseCode = BILLING_RESPONSE_RESULT_OK;
        }
        else if (o instanceof Integer)
            responseCode = ((Integer)o).intValue();
        else if (o instanceof Long)
            responseCode = (int)((Long)o).longValue();
        else
        {
            Logd("Unexpected type for bundle response code.");
            Logd(o.getClass().getName());
            // Type mismatch. Check the Billing API version being used
            throw new RuntimeException("Unexpected type for bundle response code: " + o.getClass().getName());
        }
        return responseCode;
	}

	int responseCodeBundle(Bundle b)
	{
        Object o = b.get("RESPONSE_CODE");
        return responseCodeObject(o);
	}

    int responseCodeIntent(Intent i)
    {
        // Reads the code from the intent's extras.
        Object o = i.getExtras().get("RESPONSE_CODE");
        return responseCodeObject(o);
    }

	/**
	 * Only does anything when the service path was bound. While the thread may still run, it
	 * signals a stop and polls every 50 ms until the thread ends or the service reference is
	 * cleared; otherwise it clears the service state directly.
	 */
	public void onDestroy()
	{
		if (m_serviceConnection != null && getActivity() != null)
		{
			getActivity().unbindService(m_serviceConnection);
			if (m_bRunning)
			{
				m_bRunning = false;
				while (m_service != null && m_threadBackgroundChecks.isAlive())
				{
					GameLoop.Sleep(50);
				}
			}
			else
			{
				m_service = null;
				m_bServiceBinded = false;				
			}
		}
	}
	
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only results from the purchase flow started in Buy are handled; a cancel or error result
        // changes nothing.
        if (requestCode == BILLING_RESPONSE)
        {
            if (resultCode == Activity.RESULT_OK && data != null)
            {
                try
                {
                    JSONObject jo = new JSONObject(data.getStringExtra("INAPP_PURCHASE_DATA"));
                    int purchaseState = jo.getInt("purchaseState");
                    // A purchaseState of 0 is the completed state; only then is the token stored
                    // as proof of purchase.
                    if (0 == purchaseState)
                    {
                        String sku = jo.optString("productId");
                        String token = jo.getString("purchaseToken");
                        SharedPreferences.Editor editor = getSharedPreferencesEditor();
                        editor.putString(sku + "_bought", token);
                        editor.commit();
                        Logd(sku + " bought");
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

	public void onStart()
	{
		if (IsAmazon())
			AmazonBilling.onStart();
	}
	
	public void onResume()
	{
        if (IsAmazon())
			AmazonBilling.onResume();
	}
	
	public void onStop()
	{
	}

	/**
	 * On the service path, buying is possible only while a connected service passed the
	 * isBillingSupported check.
	 */
	public boolean CanBuy() { return (IsAmazon()) ? AmazonBilling.canBuy() : m_service != null; }
	
	public boolean IsAmazon() { return AmazonBilling.isSupported(); }
	
	/**
	 * On the service path, ownership is read only from stored tokens, so it reflects the last
	 * purchase sync, purchase result or consume, not a live query.
	 */
	public boolean IsBought(String sku) { return (IsAmazon()) ? AmazonBilling.isBought(sku) : !TextUtils.isEmpty(getSharedPreferences().getString(sku + "_bought", "")); }
	
	/**
	 * On the service path this returns the default, cached or fetched price, or null for a SKU
	 * never put in s_prices.
	 */
	public String GetPrice(String sku) { return (IsAmazon()) ? AmazonBilling.getPrice(sku) : s_prices.get(sku); }
	
	public void Buy(String sku)
	{
        if (IsAmazon())
			AmazonBilling.buy(sku);
		else 
		{
			// Skips the service call when a token is already stored, so a consumable must be
			// cleared with ClearBoughtState before it can be bought again.
			if (IsBought(sku))
			{
				Logd(sku + " bought already");
				return;
			}
			try
			{
				// The developer payload is passed as an empty string.
				Bundle b = m_service.getBuyIntent(API, packageName(), sku, INAPP, "");
				
				int responseCode = responseCodeBundle(b);
				// An owned item with no known token is marked with the "?" placeholder, which
				// makes IsBought true while ClearBoughtState refuses to consume it.
				if (BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED == responseCode)
				{
					SharedPreferences.Editor editor = getSharedPreferencesEditor();
					editor.putString(sku + "_bought", "?"); // can't be consumed
					editor.commit();
					Logd(sku + " bought");
					return;
				}
				
				if (responseCode != BILLING_RESPONSE_RESULT_OK)
				{
					Logd("Buy " + sku + " failed. " + responseDesc(responseCode));
					return;
				}
				
	            PendingIntent i = b.getParcelable("BUY_INTENT");
	            // The request code BILLING_RESPONSE (1111) routes the outcome to onActivityResult,
	            // which records the token.
	            getActivity().startIntentSenderForResult(i.getIntentSender(), BILLING_RESPONSE, new Intent(), 0, 0, 0);
	
			}
            catch (RemoteException e)
            {
                Logd("Buy " + sku + " exception #1 " + e.toString());
            }
	        catch (IntentSender.SendIntentException e)
	        {
	            Logd("Buy " + sku + " exception #2 " + e.toString());
	        }
		}
	}

	/**
	 * Consumes a stored purchase so it can be bought again: an empty token is refused, a "?"
	 * placeholder is left as it is, and any real token is blanked after the consume attempt.
	 */
	public void ClearBoughtState(String sku)
	{
        if (IsAmazon())
			AmazonBilling.clearBoughtState(sku);
		else 
		{
			String id = sku + "_bought";
			String token = getSharedPreferences().getString(id, "");
			if (TextUtils.isEmpty(token))
			{
				Logd("can't consume unbought " + sku);
				return;
			}
			if ("?".equals(token))
			{
				Logd(sku + " bad purchaseTocken / not a consumable");
			}
			else
			{
				try
				{
					int response = m_service.consumePurchase(API, packageName(), token);
					if (response == BILLING_RESPONSE_RESULT_OK)
					{
						Logd("Successfully consumed sku: " + sku);
					}
					else
					{
						Logd("Failed to consume " + sku + " - "	+ responseDesc(response));
					}
				}
				catch (RemoteException e)
				{
					Logd("Failed to consume " + sku + " - " + e.toString());
				}
				// Blanks the key even when the consume call failed or threw, so IsBought returns
				// false afterwards in every such case.
				SharedPreferences.Editor editor = getSharedPreferencesEditor();
				editor.putString(id, "");
				editor.commit();
			}
		}
	}
	
}
//==================== The End of Google * Billing ==================================
