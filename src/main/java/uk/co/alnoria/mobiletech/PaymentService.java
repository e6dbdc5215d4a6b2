/*
 * Wraps the device's in-app billing service behind static entry points that all forward to one
 * shared instance created by Init and released by Destroy. The constructor binds to the store's
 * billing service, and onServiceConnected keeps the binder interface that every later query uses
 * (product details, owned purchases, consumption), always with API version 3 and the "inapp" item
 * type. A purchase starts in _purchaseProduct, which launches the store's buy screen from the
 * Activity held in m_context; the outcome comes back through OnActivityResult, where the purchase
 * is consumed and then reported. Owned or pending items are read with getPurchases and consumed so
 * they can be bought again. Callers get results either as returned string arrays or through
 * IPaymentListener callbacks.
 */
package uk.co.alnoria.mobiletech;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentService implements ServiceConnection
{
	private static String TAG = "MT_PaymentService";
	/**
	 * Singleton set by Init and cleared by Destroy; every static entry point dereferences it, so
	 * they must only be called between those two calls.
	 */
	private static PaymentService instance = null;

	private final static String k_IN_APP = "inapp";
	/**
	 * Set true while the store's buy screen may be up and set false when its activity result is
	 * handled; public and static so other classes can read it.
	 */
	public static boolean m_isPurchaseActivityShowing = false;
	/**
	 * Empty while idle; it names a product only after the buy screen has been launched, and is
	 * used for logging in the disconnect and result handlers.
	 */
	private String m_currentPurchasingProductId;
	private final static int k_API_VERSION = 3;
	/**
	 * Host used by _hasInternetConnection, read once from a system property with a built-in
	 * default.
	 */
	private final static String k_PING_HOST = System.getProperty("mobiletech.ping.host", "www.google.com");

	private Context m_context;
	private IPaymentListener m_paymentListener;
	/**
	 * Null until onServiceConnected runs and again after onServiceDisconnected, which is why
	 * several methods test it before use.
	 */
	private IInAppBillingService m_iapBillingService;
	
	/**
	 * Only zero versus non-zero matters: it tells onServiceConnected whether this is the first
	 * connection.
	 */
	private int m_nSuccessfulConnections;
	
	boolean m_isReady;
	
	public PaymentService(Context context, IPaymentListener paymentListener)
	{
		m_iapBillingService = null;
		m_isReady = false;

		m_context = context;
		m_paymentListener = paymentListener;
		m_nSuccessfulConnections = 0;
		
		// Setting the package makes the intent resolve only to the store app's billing service;
		// the connection callbacks then land on this object.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		m_context.startService(serviceIntent);
		m_context.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder iapService)
	{
		// True only on the first connection: the first callback sees 0 and reports true, while a
		// reconnect after the service restarts sees 1 and reports false.
		boolean canMakePayments = (m_nSuccessfulConnections == 0);
		
		m_paymentListener.onServiceConnected(canMakePayments);
		m_iapBillingService = IInAppBillingService.Stub.asInterface(iapService);
		m_nSuccessfulConnections++;

		MTLog.Debug(TAG,"ServiceConnection.onServiceConnected");

	}

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		// Dropping the dead binder makes the null-checked methods report failure instead of
		// calling into a disconnected service.
		m_iapBillingService = null;
		
		m_paymentListener.onServiceDisconnected();
		MTLog.Debug(TAG,"ServiceConnection.onServiceDisconnected");
		MTLog.Debug(TAG,"Payment service disconnected, current transaction: "+m_currentPurchasingProductId);
	}

	private boolean _isBillingSupported()
	{
		boolean isBillingSupported = false;

		try
		{
			int result = m_iapBillingService.isBillingSupported(k_API_VERSION, m_context.getPackageName(), k_IN_APP);
			// Only response code 0 counts as supported; any other code, or any exception
			// (including a null service), leaves the result false.
			isBillingSupported = (result == 0);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		MTLog.Debug(TAG,"_isBillingSupported "+isBillingSupported);
		return isBillingSupported;
	}
	
	private boolean _hasInternetConnection()
	{
		boolean hasConnection = false;
		
		try
		{
			ConnectivityManager cm = (ConnectivityManager) m_context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();
			
		    // Runs an external ping with one packet and blocks the calling thread until it exits;
		    // exit status 0 means a reply came back.
		    Process pingProcess = Runtime.getRuntime().exec("ping -c 1 " + k_PING_HOST);
		    int returnVal = pingProcess.waitFor();
		    
		    MTLog.Debug(TAG,"_hasInternetConnection ping "+k_PING_HOST+" result: "+returnVal);
		    
		    // Needs both an active network and a successful ping; an IOException or interrupt
		    // leaves the result false.
		    hasConnection = (networkInfo!=null && returnVal==0);
		    
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		return hasConnection;
	}

	private String[] _getProductInfoArray(String[] productIdsArray)
	{
		MTLog.Debug(TAG,"_getProductInfoArray");
		String[] productInfoArray = null;
		
		try
		{

			// The request bundle takes an ArrayList, so the input array is copied into one.
			ArrayList<String> skusToQuery = new ArrayList<String>();
			
			for (int i=0; i<productIdsArray.length; i++)
			{
				MTLog.Debug(TAG,"Attempting to get product information for: " + productIdsArray[i]);
				skusToQuery.add(productIdsArray[i]);
			}

			Bundle requestBundle = new Bundle();
			requestBundle.putStringArrayList("ITEM_ID_LIST", skusToQuery);

			MTLog.Debug(TAG,"Get sku details " + m_context.getPackageName() + " type: " + k_IN_APP);
			Bundle details = m_iapBillingService.getSkuDetails(k_API_VERSION, m_context.getPackageName(), k_IN_APP,
					requestBundle);

			int responseCode = details.getInt("RESPONSE_CODE");

			MTLog.Debug(TAG,"response code IAP " + responseCode);
			MTLog.Debug(TAG,"Bundle: " + details);

			// Any non-zero code, or a RemoteException, makes this method return null; on success
			// each element is a JSON details string exactly as the service returned it.
			if (responseCode == 0)
			{
				MTLog.Debug(TAG,"repsonse code is 0");
				ArrayList<String> infoList = details.getStringArrayList("DETAILS_LIST");
				productInfoArray = new String[infoList.size()];
				productInfoArray = infoList.toArray(productInfoArray);
				for (String thisResponse : infoList)
				{
					MTLog.Debug(TAG,thisResponse);
				}
			}

		}
		catch (RemoteException e)
		{
			MTLog.Error(TAG,"Remote Exception in PaymentService._getProductInfoArray");
			e.printStackTrace();
		}

		return productInfoArray;
	}
	
	private void _purchaseProduct(String productId)
	{
		MTLog.Debug(TAG,"_purchaseProduct " + productId);

		if (m_iapBillingService == null)
		{
			MTLog.Error(TAG,"m_iapBillingService == null. No service connection, purchase failed");
			m_paymentListener.onPurchaseFailed(true);
		}
		else
		{
			// Cleared first so the field only names a product once the buy screen has actually
			// been launched.
			m_currentPurchasingProductId = "";

			try
			{
				MTLog.Debug(TAG,"Attempting to send buy intent for product id: "+ productId);
				
				Bundle buyIntentBundle = m_iapBillingService.getBuyIntent(k_API_VERSION, m_context.getPackageName(),
						productId, k_IN_APP, "developerPayloadString"); // developerPayload param is a string to identify the transaction

				MTLog.Debug(TAG,"Buy intent response " + buyIntentBundle.getInt("RESPONSE_CODE"));

				MTLog.Debug(TAG,"SETTING m_isPurchaseActivityShowing to true");
				m_isPurchaseActivityShowing = true;
				
				if (buyIntentBundle.getInt("RESPONSE_CODE") == 0)
				{
					// The result arrives in the Activity's onActivityResult, which must forward it
					// to OnActivityResult; m_context must be an Activity or this cast throws.
					PendingIntent purchasePendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
					((Activity) m_context).startIntentSenderForResult(purchasePendingIntent.getIntentSender(), 4321,
							new Intent(), 0, 0, 0);

					m_currentPurchasingProductId = productId;
				}
				else if (buyIntentBundle.getInt("RESPONSE_CODE") == 7) //item is already owned so let's consume it
				{
					MTLog.Debug(TAG, "Item already purchased");
					// Owned data and signatures are captured before consuming, because a consumed
					// item no longer appears in the owned list.
					Bundle ownedBundle = m_iapBillingService.getPurchases(k_API_VERSION, m_context.getPackageName(), k_IN_APP, null);
					
		        	ArrayList<String> purchaseDataList = ownedBundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		        	ArrayList<String> signatureList = ownedBundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		        	
		        	boolean consumeSuccess = _consumeProductByProductId(productId);
		        	
		        	if (consumeSuccess)
		        	{
		        		String purchaseData = null;
		        		String signature = null;
		        		
			        	try
			        	{
			        		MTLog.Debug(TAG,"purchase consumed so get purchase data and succeed");
			        		MTLog.Debug(TAG,"productId is "+ productId);

				        	// Data and signature lists are paired by index; the parsed productId
				        	// field must equal the requested id exactly, and the first match wins.
				        	for (int i=0; i<purchaseDataList.size(); i++)
				        	{
				        		String thisPurchaseData = purchaseDataList.get(i);
				        		String thisSignature = signatureList.get(i);
					        			        		
					        	MTLog.Debug(TAG,"purchaseData is "+thisPurchaseData);
					        	MTLog.Debug(TAG,"signature is "+thisSignature);		        			        	

				        		JSONObject jsonPurchaseData = new JSONObject(thisPurchaseData);
				        		String ownedProductId = jsonPurchaseData.getString("productId");
				        		MTLog.Debug(TAG,"_productId is "+ ownedProductId);

				        		if (ownedProductId.equals(productId))
				        		{
				        			MTLog.Debug(TAG,"found data for product id");
				        			purchaseData = thisPurchaseData;
				        			signature  = thisSignature;
				        			break;
				        		}
				        	}
				        	
			        	}
			        	catch (JSONException e)
			        	{
			        		MTLog.Debug(TAG,"JSONException");
			        		e.printStackTrace();
			        	}
			        	
			        	// No matching record, or a JSON parse error, is reported as a failure with
			        	// the flag false.
			        	if (purchaseData==null || signature==null)
			        	{
			        		MTLog.Debug(TAG,"couldn't find purchase data");
			        		m_paymentListener.onPurchaseFailed(false);
			        	}
			        	else
			        	{
			        		MTLog.Debug(TAG,"mark purchase as succeeded");
				        	// Purchase JSON is Base64-encoded before reaching the listener, the
				        	// same form used by _onActivityResult and _getPendingTransactions.
				        	m_paymentListener.onPurchaseSuccess(productId, Base64.encodeToString(purchaseData.getBytes(), Base64.DEFAULT), signature);
				        }
				        					        	
		        	}
		        	else
		        	{
		        		// The listener has already received onPurchaseFailed from
		        		// _consumeProductByToken in this case.
		        		MTLog.Debug(TAG,"purchase could not be consumed");
		        	}
				}
				else
				{
					// For any other response code only a log line is written; no listener callback
					// is made.
					MTLog.Debug(TAG,"response code not checked");
				}
			}
			catch (RemoteException e)
			{
				MTLog.Debug(TAG,"RemoteException");
				e.printStackTrace();
			}
			catch (IntentSender.SendIntentException e)
			{
				MTLog.Debug(TAG,"SendIntentException");
				e.printStackTrace();
			}
		}
	}

	private void _restorePurchases()
	{
		MTLog.Debug(TAG,"_restorePurchases");

		// With no connection the restore fails at once, without querying the service.
		if (!instance._hasInternetConnection())
		{
			m_paymentListener.onRestoreFailed();
		}
		else
		{
			try
			{
				Bundle ownedItems = m_iapBillingService.getPurchases(k_API_VERSION, m_context.getPackageName(), k_IN_APP, null);
	
				int response = ownedItems.getInt("RESPONSE_CODE");
				MTLog.Debug(TAG,"response " + response);
	
				if (response == 0)
				{
					ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
	
					// the continuation token is read but not followed
					ownedItems.getString("INAPP_CONTINUATION_TOKEN");
	
					String[] ownedSkusArray = new String[ownedSkus.size()];
					ownedSkusArray = ownedSkus.toArray(ownedSkusArray);
					// Passes the owned SKU names together with their count, which equals the array
					// length.
					m_paymentListener.onRestoreSuccess(ownedSkusArray, ownedSkus.size());
	
				}
				else
				{
					m_paymentListener.onRestoreFailed();
				}
			}
			catch (RemoteException e)
			{
				MTLog.Debug(TAG,"RemoteException");
				e.printStackTrace();
				m_paymentListener.onRestoreFailed();
			}
		}
	}

	/**
	 * Returns null when there is no service, no connection, a non-zero response or an exception
	 * before the array is built; an exception partway through the loop returns the array with its
	 * later slots still null.
	 */
	private String[] _getPendingTransactions()
	{
		MTLog.Debug(TAG,"_getPendingTransaction");
		String[] pendingTransactionsArray = null;
		
		if (m_iapBillingService == null)
		{
			MTLog.Error(TAG,"m_iapBillingService == null. No service connection, purchase failed");
		}
		else if (!instance._hasInternetConnection()) 
		{
			MTLog.Error(TAG,"no internet");
		}
		else
		{

			try
			{
				MTLog.Debug(TAG,"getting owned items");
				Bundle ownedItems = m_iapBillingService.getPurchases(k_API_VERSION, m_context.getPackageName(), k_IN_APP, null);
				MTLog.Debug(TAG,"getting response code");
				int response = ownedItems.getInt("RESPONSE_CODE");
	
				MTLog.Debug(TAG,"response " + response);
	
				if (response == 0)
				{
					MTLog.Debug(TAG,"getting purchase data");
					ArrayList<String>  purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					MTLog.Debug(TAG,"getting sig data");
					ArrayList<String>  signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
	
					
					MTLog.Debug(TAG,"purchaseDataList size " + purchaseDataList.size());
					MTLog.Debug(TAG,"signatureList size " + signatureList.size());	    					
		        	
	    			// three entries per purchase: product id, base64 purchase data, signature
	    			pendingTransactionsArray = new String[purchaseDataList.size()*3];
	
	    			
	    			for (int i=0; i<purchaseDataList.size(); i++)
	    			{
						String purchaseData = purchaseDataList.get(i);
						String signature = signatureList.get(i);
						
						MTLog.Debug(TAG,"purchaseData is "+purchaseData);
						MTLog.Debug(TAG,"signature is "+signature);
	
						JSONObject jsonPurchaseData = new JSONObject(purchaseData);
						String productId = jsonPurchaseData.getString("productId");
						
						MTLog.Debug(TAG,"_productId is "+productId);
	
						// Purchase i fills slots i*3 to i*3+2; with two purchases the array has 6
						// entries, and purchase 1 goes in slots 3, 4 and 5.
						pendingTransactionsArray[i*3+0] = productId;
						pendingTransactionsArray[i*3+1] = Base64.encodeToString(purchaseData.getBytes(), Base64.DEFAULT);
						pendingTransactionsArray[i*3+2] = signature;
	
						MTLog.Debug(TAG,"productInfos[0] "+ pendingTransactionsArray[i*3+0]);
						MTLog.Debug(TAG,"productInfos[1] "+ pendingTransactionsArray[i*3+1]);
						MTLog.Debug(TAG,"productInfos[2] "+ pendingTransactionsArray[i*3+2]);
	    			}
				}
	        	
			}
			catch(Exception e)
			{
				MTLog.Debug(TAG,"Exception");
				e.printStackTrace();
			}
		}
        
		return pendingTransactionsArray;
	}
	
	/**
	 * Returns true only for response code 0; on every failure it also notifies the listener
	 * itself, so callers need not report the failure again.
	 */
	private boolean _consumeProductByToken(String purchaseToken)
	{
		boolean consumeSuccess = false;
		
		if (m_iapBillingService == null)
		{
			MTLog.Error(TAG,"m_iapBillingService == null. No service connection, purchase failed");
			m_paymentListener.onPurchaseFailed(true);
		}
		else
		{
			MTLog.Debug(TAG,"_consumeProductByToken token: " + purchaseToken);
	
			try
			{
				int response = m_iapBillingService.consumePurchase(k_API_VERSION, m_context.getPackageName(), purchaseToken);
				MTLog.Debug(TAG,"Consume RESPONSE " + response);
	
				if (response == 0)
				{
					consumeSuccess = true;
				}
				else
				{
					m_paymentListener.onPurchaseFailed(false);
				}
			}
			catch (RemoteException e)
			{
				MTLog.Debug(TAG,"RemoteException");
				e.printStackTrace();
				m_paymentListener.onPurchaseFailed(false);
			}
		}
		
		return consumeSuccess;
	}

	private boolean _consumeProductByProductId(String productId)
	{
		MTLog.Debug(TAG,"consumeProduct: "+productId);
		// The token is null when no owned purchase matches the id.
		String purchaseToken = _getPurchaseToken(productId);
		return _consumeProductByToken(purchaseToken);
	}

	/**
	 * Picks the first owned purchase record whose raw JSON text contains productId anywhere, then
	 * reads its purchaseToken field; returns null if none matches or on an exception.
	 */
	private String _getPurchaseToken(String productId)
	{
		String purchaseToken=null;
		MTLog.Debug(TAG,"get purchase token " + productId);
		
		try
		{
			Bundle ownedItems = m_iapBillingService.getPurchases(k_API_VERSION, m_context.getPackageName(), k_IN_APP, null);

			ArrayList<String>  purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

			String purchaseData = null;
			for (String purchaseDataString : purchaseDataList)
			{
				MTLog.Debug(TAG,"Get purchases item: "+purchaseDataString);				
				if (purchaseDataString.contains(productId))
				{
					purchaseData = purchaseDataString;
					break;
				}
			}
			
			if (purchaseData==null)
			{
				return purchaseToken;
			}
			else
			{
				JSONObject jsonPurchaseData = new JSONObject(purchaseData);
				purchaseToken = jsonPurchaseData.getString("purchaseToken");
			}
			
		} 
		catch (RemoteException e)
		{
			MTLog.Debug(TAG,"RemoteException");
			e.printStackTrace();
		}
		catch (JSONException e)
		{
			MTLog.Debug(TAG,"JSONException");
			e.printStackTrace();			
		}
		
		
		return purchaseToken;
	}

	private void _onActivityResult(int requestCode, int resultCode, android.content.Intent data)
	{
		MTLog.Debug(TAG,"PURCHASE ACTIVITY RESULT");

		// data is dereferenced here, before any check, so a null Intent throws.
		String purchaseString = data.getStringExtra("INAPP_PURCHASE_DATA");
		String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		
		if (m_iapBillingService == null)
		{
			MTLog.Error(TAG,"m_iapBillingService == null. No service connection, purchase failed");
			m_paymentListener.onPurchaseFailed(true);
			m_isPurchaseActivityShowing = false;
			m_currentPurchasingProductId = "";
		}
		else
		{
			MTLog.Debug(TAG,""+requestCode);
			MTLog.Debug(TAG,""+resultCode);
			MTLog.Debug(TAG,""+purchaseString);
			MTLog.Debug(TAG,""+signature);
	
			MTLog.Debug(TAG,"m_currentPurchasingProductId: "+m_currentPurchasingProductId);
	
			MTLog.Debug(TAG,"SETTING m_isPurchaseActivityShowing to false");
			m_isPurchaseActivityShowing = false;
	
			// Three outcomes: OK with purchase data parses and consumes; any non-OK code is
			// treated as a cancel; OK without data is a failure.
			if (resultCode == Activity.RESULT_OK && purchaseString != null)
			{
				String productId;
				try
				{
					JSONObject purchaseData = new JSONObject(purchaseString);
					productId = purchaseData.getString("productId");
					String orderId = purchaseData.getString("orderId");
					String purchaseToken = purchaseData.getString("purchaseToken");
	
					MTLog.Debug(TAG,"Product id: " + productId + " with token:" + purchaseToken + " order id:" + orderId);
	
					// Success is reported only after consumption succeeds; a consume failure has
					// already been reported inside _consumeProductByToken.
					boolean consumeSuccess = _consumeProductByToken(purchaseToken);
					if (consumeSuccess)
					{
						m_paymentListener.onPurchaseSuccess(productId, Base64.encodeToString(purchaseString.getBytes(), Base64.DEFAULT), signature);
					}
				}
				catch (JSONException e)
				{
					MTLog.Debug(TAG,"Failed to parse purchase data.");
					MTLog.Debug(TAG,"Purchase failed");
					e.printStackTrace();
					m_paymentListener.onPurchaseFailed(false);
				}
			}
			else if (resultCode != Activity.RESULT_OK)
			{
				MTLog.Debug(TAG,"Purchase cancelled");
				m_paymentListener.onPurchaseCancelled();
			}
			else
			{
				MTLog.Debug(TAG,"Purchase failed");
				m_paymentListener.onPurchaseFailed(false);
			}
	
			// Reset on every handled result so the field is idle again for the next purchase.
			m_currentPurchasingProductId = "";
		}
	}
	
	private void _stop()
	{
		MTLog.Debug(TAG,"_stop");
		// Stops the service and unbinds this connection; Destroy then drops the context and the
		// singleton.
		instance.m_context.stopService(new Intent(m_context, PaymentService.class));
		instance.m_context.unbindService(instance);
	}

	private void _checkPendingPurchase()
	{
		MTLog.Debug(TAG,"_checkPendingPurchase");

		if (!instance._hasInternetConnection())
		{
			MTLog.Debug(TAG,"no internet connection");
		}
		else
		{
			try
			{
				// Flow: read owned items, fetch their details, then show a dialog on the UI thread
				// whose OK button consumes them.
				Bundle ownedItems = m_iapBillingService.getPurchases(k_API_VERSION, m_context.getPackageName(), k_IN_APP, null);

				int response = ownedItems.getInt("RESPONSE_CODE");
				if (response != 0)
				{
					return;
				}

				if (ownedItems == null)
				{
					// No owned items for this user. Might happen, carry on..
					MTLog.Debug(TAG,"no owned items");
				}

				else
				{
					ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
					MTLog.Debug(TAG,"owned Skus: " + ownedSkus.toString());
					MTLog.Debug(TAG,"INAPP_PURCHASE_DATA_LIST " + ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST").toString());

					ArrayList<String> skusToQuery = new ArrayList<String>();

					for (String sku : ownedSkus)
					{
						MTLog.Debug(TAG,"Attempting to get product information for: " + sku);
						MTLog.Debug(TAG, "Skip restore coin doubler");
						skusToQuery.add(sku);
					}

					if (skusToQuery.size() > 0)
					{
						Bundle requestBundle = new Bundle();
						requestBundle.putStringArrayList("ITEM_ID_LIST", skusToQuery);

						final Bundle skuBundle = m_iapBillingService.getSkuDetails(k_API_VERSION, m_context.getPackageName(), k_IN_APP,
								requestBundle);

						int responseCode = skuBundle.getInt("RESPONSE_CODE");

						MTLog.Debug(TAG,"response code IAB " + responseCode);
						MTLog.Debug(TAG,"" + skuBundle);
						MTLog.Debug(TAG,"" + skuBundle.getStringArrayList("DETAILS_LIST"));

						if (responseCode == 0)
						{
							((Activity) m_context ).runOnUiThread(new Runnable() {
							     public void run() {
									ArrayList<String> skuDetailsArray = skuBundle.getStringArrayList("DETAILS_LIST");
									_showPendingItemsToUser(skuDetailsArray);
							     }
							});
						}
						else
						{
							MTLog.Error(TAG,"Problem retrieving product SKUs in _checkPendingPurchases");
						}
					}
				}
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Lists each item's title in the message; entries without a title or with unparsable JSON are
	 * left out of the text.
	 */
	private void _showPendingItemsToUser(final ArrayList<String> skuDetailsArray)
	{
		MTLog.Debug(TAG,"_showPendingItemsToUser " + skuDetailsArray.toString());

		String message = "The following items will be credited to your account:";

		for (String skuJson : skuDetailsArray)
		{
			try
			{
				JSONObject jsonProductInfo = new JSONObject(skuJson);
				String title = jsonProductInfo.getString("title");
				if (title != null && title.length() > 0)
				{
					message = message + "\n" + title;
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(m_context);

		alertBuilder.setTitle("You have pending transactions!").setMessage(message)
				.setNeutralButton("OK", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// An entry whose JSON cannot be parsed leaves a null slot in productIds
						// but still counts in size, so the listener gets an array of the full
						// length.
						int size = skuDetailsArray.size();
						String[] productIds = new String[size];
						int index = 0;
						for (String skuJson : skuDetailsArray)
						{
							try
							{
								JSONObject jsonProductInfo = new JSONObject(skuJson);
								String productId = jsonProductInfo.getString("productId");
								productIds[index] = productId;
								if (productId != null && productId.length() > 0)
								{
									_consumeProductByProductId(productId);
								}
							}
							catch (JSONException e)
							{
								e.printStackTrace();
							}
							index++;
						}
						
						m_paymentListener.onConsumedPendingProducts(productIds, size);
					}
				}).show();
	}
	
	public static void Init(Context context, IPaymentListener paymentListener)
	{
		// Only checked when Java assertions are enabled; otherwise a second Init replaces the
		// instance without unbinding the first one.
		assert instance == null;
		MTLog.Debug(TAG,"PaymentService.Init");
		instance = new PaymentService(context, paymentListener);
	}
	
	public static void Destroy()
	{
		MTLog.Debug(TAG,"Destroy");
		instance._stop();
		// Releases the context reference so the destroyed Activity is not kept alive by the static
		// field.
		instance.m_context = null;
		instance = null;
	}

	public static boolean CanMakePayments()
	{
		// The ping runs first and blocks, so this call can take as long as the ping does; billing
		// support is only queried when it succeeds.
		if(!instance._hasInternetConnection()) //check for internet connection
		{
			return false;
		}
		
		return instance._isBillingSupported(); //check if billing is supported
	}
	
	public static String[] GetProductInfoArray(String[] productIdsArray)
	{
		MTLog.Debug(TAG,"GetProductInfoArray");
		assert instance != null;
		return instance._getProductInfoArray(productIdsArray);
	}

	public static String[] GetPendingTransactions()
	{
		MTLog.Debug(TAG,"GetPendingTransactions");
		assert instance != null;
		return instance._getPendingTransactions();
	}

	public static void RestorePurchases()
	{
		instance._restorePurchases();
	}

	public static void PurchaseProduct(String productId)
	{
		MTLog.Debug(TAG,"PurchaseProduct " + productId);
		instance._purchaseProduct(productId);
	}

	public static void OnActivityResult(int requestCode, int resultCode, android.content.Intent data)
	{
		MTLog.Debug(TAG,"OnActivityResult");
		instance._onActivityResult(requestCode, resultCode, data);
	}

	public static boolean IsVGPPurchase(String purchaseId)
	{
		MTLog.Debug(TAG,"IsVGPPurchase: " + purchaseId + " " + purchaseId.toLowerCase().contains("vgp"));
		// Case-insensitive substring test: "Pack_VGP_1" returns true, while "pack_1" returns
		// false.
		return purchaseId.toLowerCase().contains("vgp");
	}

	public static void CheckPendingPurchases()
	{
		instance._checkPendingPurchase();
	}

	public static void ConsumeProductById(String productId)
	{
		MTLog.Debug(TAG,"ConsumeProductById");
		instance._consumeProductByProductId(productId);
	}

	public static boolean HasInternetConnection()
	{
		return instance._hasInternetConnection();
	}
}
