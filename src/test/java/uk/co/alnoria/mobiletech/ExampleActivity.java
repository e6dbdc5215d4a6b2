/*
 * Wires PaymentService to the Activity lifecycle and logs each listener call as one line under
 * TAG, which the tests read back. onCreate starts the service with the Activity as both context
 * and listener, and onDestroy tears it down.
 */
package uk.co.alnoria.mobiletech;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Arrays;

// An app's side of the library: it listens to PaymentService and hands it the buy screen's result
public class ExampleActivity extends Activity implements IPaymentListener
{
	/**
	 * PaymentServiceTest filters the log by this exact string, so renaming it breaks every test.
	 */
	private static String TAG = "MT_ExampleActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		PaymentService.Init(this, this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Every result is forwarded unfiltered, so any check on requestCode happens inside
		// PaymentService; the tests see the buy screen use 4321.
		PaymentService.OnActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy()
	{
		// Destroy runs before super.onDestroy, while the Activity is still valid; the tests show
		// it unbinds the billing connection so a later Init can bind again.
		PaymentService.Destroy();
		super.onDestroy();
	}

	public void onServiceConnected(boolean canMakePayments)
	{
		MTLog.Debug(TAG, "onServiceConnected " + canMakePayments);
	}

	public void onServiceDisconnected()
	{
		MTLog.Debug(TAG, "onServiceDisconnected");
	}

	public void onPurchaseSuccess(String productId, String base64PurchaseData, String signature)
	{
		MTLog.Debug(TAG, "onPurchaseSuccess " + productId + " " + base64PurchaseData + " " + signature);
	}

	public void onPurchaseFailed(boolean noServiceConnection)
	{
		MTLog.Debug(TAG, "onPurchaseFailed " + noServiceConnection);
	}

	public void onPurchaseCancelled()
	{
		MTLog.Debug(TAG, "onPurchaseCancelled");
	}

	public void onRestoreSuccess(String[] ownedProductIds, int count)
	{
		MTLog.Debug(TAG, "onRestoreSuccess " + Arrays.toString(ownedProductIds) + " " + count);
	}

	public void onRestoreFailed()
	{
		MTLog.Debug(TAG, "onRestoreFailed");
	}

	public void onConsumedPendingProducts(String[] productIds, int count)
	{
		MTLog.Debug(TAG, "onConsumedPendingProducts " + Arrays.toString(productIds) + " " + count);
	}
}
