/*
 * Callbacks PaymentService uses to report connection changes and the results of purchases,
 * restores and pending-product consumption.
 */
package uk.co.alnoria.mobiletech;

// What PaymentService tells the app; the app hands it to PaymentService.Init
public interface IPaymentListener
{
	// canMakePayments is true on the first connection to the billing service, false on later ones
	void onServiceConnected(boolean canMakePayments);

	void onServiceDisconnected();

	void onPurchaseSuccess(String productId, String base64PurchaseData, String signature);

	/**
	 * noServiceConnection is true when a purchase is tried while disconnected, and false for other
	 * failures.
	 */
	void onPurchaseFailed(boolean noServiceConnection);

	void onPurchaseCancelled();

	void onRestoreSuccess(String[] ownedProductIds, int count);

	void onRestoreFailed();

	void onConsumedPendingProducts(String[] productIds, int count);
}
