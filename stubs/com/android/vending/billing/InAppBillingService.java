/*
 * Stand-in for Google Play's in-app billing service, which is not rebuilt here: it keeps the catalogue and what
 * is owned in memory. It answers unpaid: nothing is owned until pay(), a test's own call that stands for the user
 * paying on the buy screen. Purchase data is signed with a key pair that the stand-in makes.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class InAppBillingService extends IInAppBillingService.Stub
{
	private final static String k_IN_APP = "inapp";

	private final Context m_context;
	private final KeyPair m_keyPair;
	private final Map<String, String> m_productDetails = new LinkedHashMap<String, String>();
	private final Map<String, String> m_developerPayloads = new HashMap<String, String>();
	// purchase token -> { product id, purchase data, signature }, in the order paid for
	private final Map<String, String[]> m_ownedPurchases = new LinkedHashMap<String, String[]>();
	private int m_nOrders;

	public InAppBillingService(Context context) throws NoSuchAlgorithmException
	{
		m_context = context;
		m_keyPair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
	}

	public void addProduct(String productId, String title, String price)
	{
		m_productDetails.put(productId, new JSONObject(Map.of("productId", productId, "type", k_IN_APP,
				"title", title, "price", price)).toString());
	}

	public Intent pay(String productId) throws GeneralSecurityException
	{
		m_nOrders++;
		String purchaseToken = "token." + m_nOrders;
		String purchaseData = new JSONObject(Map.of("orderId", "order." + m_nOrders, "productId", productId,
				"purchaseToken", purchaseToken, "purchaseTime", System.currentTimeMillis(),
				"developerPayload", m_developerPayloads.getOrDefault(productId, ""))).toString();

		Signature signer = Signature.getInstance("SHA256withRSA");
		signer.initSign(m_keyPair.getPrivate());
		signer.update(purchaseData.getBytes());
		String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);

		m_ownedPurchases.put(purchaseToken, new String[] { productId, purchaseData, signature });
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchaseData)
				.putExtra("INAPP_DATA_SIGNATURE", signature);
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		// Only API version 3 with the inapp type counts as supported here, whereas Play also
		// accepts later versions and subscriptions.
		return (apiVersion == 3 && k_IN_APP.equals(type)) ? 0 : 3;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		ArrayList<String> detailsList = new ArrayList<String>();
		for (String productId : skusBundle.getStringArrayList("ITEM_ID_LIST"))
		{
			if (m_productDetails.containsKey(productId))
			{
				detailsList.add(m_productDetails.get(productId));
			}
		}

		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", 0);
		result.putStringArrayList("DETAILS_LIST", detailsList);
		return result;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		Bundle result = new Bundle();
		if (!m_productDetails.containsKey(sku))
		{
			result.putInt("RESPONSE_CODE", 4);
		}
		else if (getPurchases(apiVersion, packageName, type, null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").contains(sku))
		{
			result.putInt("RESPONSE_CODE", 7);
		}
		else
		{
			m_developerPayloads.put(sku, developerPayload);
			Intent buyScreen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
					.putExtra("productId", sku);
			result.putInt("RESPONSE_CODE", 0);
			result.putParcelable("BUY_INTENT", PendingIntent.getActivity(m_context, 0, buyScreen, PendingIntent.FLAG_IMMUTABLE));
		}
		return result;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		ArrayList<String> productIds = new ArrayList<String>();
		ArrayList<String> purchaseDataList = new ArrayList<String>();
		ArrayList<String> signatureList = new ArrayList<String>();
		for (String[] purchase : m_ownedPurchases.values())
		{
			productIds.add(purchase[0]);
			purchaseDataList.add(purchase[1]);
			signatureList.add(purchase[2]);
		}

		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", 0);
		result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", productIds);
		result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchaseDataList);
		result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatureList);
		return result;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		return (m_ownedPurchases.remove(purchaseToken) != null) ? 0 : 8;
	}
}
