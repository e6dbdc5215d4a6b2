/*
 * Runs PaymentService through ExampleActivity under Robolectric and judges it only by the lines
 * the activity logs. setUp builds an in-memory billing service with two products and registers it
 * as what binding the billing intent returns. It then starts the activity, whose Init binds to it.
 * Tests call PaymentService's statics and act for the user with pay() and receiveResult.
 */
package uk.co.alnoria.mobiletech;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.InAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

// Each job through the example Activity, with the stand-in billing service handed to the bind as the host would
@RunWith(RobolectricTestRunner.class)
public class PaymentServiceTest
{
	private final static ComponentName k_BILLING_COMPONENT = new ComponentName("com.android.vending", "InAppBillingService");

	private Application m_application;
	private InAppBillingService m_billingService;
	private ActivityController<ExampleActivity> m_controller;

	@Before
	public void setUp() throws Exception
	{
		m_application = RuntimeEnvironment.getApplication();
		// A new service for each test, so no owned purchases carry over.
		m_billingService = new InAppBillingService(m_application);
		m_billingService.addProduct("coins", "Bag of Coins", "£0.99");
		m_billingService.addProduct("gems_vgp", "Gem Chest", "£1.99");
		// Binding yields m_billingService only for an intent matching this one, so its action and
		// package must be the ones PaymentService binds with.
		Intent bindIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(m_application).setComponentNameAndServiceForBindServiceForIntent(bindIntent, k_BILLING_COMPONENT, m_billingService);
		// Must follow the registration, because onCreate's Init binds straight away.
		_startActivity();
	}

	@After
	public void tearDown()
	{
		m_controller.destroy();
	}

	private void _startActivity()
	{
		m_controller = Robolectric.buildActivity(ExampleActivity.class).setup();
		// Robolectric posts onServiceConnected to the main looper; idling runs it, so every test
		// starts with "onServiceConnected true" already logged.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Every message logged under ExampleActivity's TAG, oldest first, so a test can check a whole
	 * sequence.
	 */
	private static List<String> _heard()
	{
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MT_ExampleActivity"))
		{
			messages.add(item.msg);
		}
		return messages;
	}

	private static String _lastHeard()
	{
		List<String> messages = _heard();
		return messages.get(messages.size() - 1);
	}

	/**
	 * Base64 with DEFAULT flags adds line breaks and a trailing newline, so the expected string
	 * must be built with the same flags as PaymentService's.
	 */
	private static String _base64Data(Intent paid)
	{
		return Base64.encodeToString(paid.getStringExtra("INAPP_PURCHASE_DATA").getBytes(), Base64.DEFAULT);
	}

	private static String _success(String productId, Intent paid)
	{
		return "onPurchaseSuccess " + productId + " " + _base64Data(paid) + " " + paid.getStringExtra("INAPP_DATA_SIGNATURE");
	}

	private void _dropNetwork()
	{
		// Without active network info, HasInternetConnection and CanMakePayments turn false, and
		// restore and pending-transaction calls give up.
		shadowOf((ConnectivityManager) m_application.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	@Test
	public void isVGPPurchaseLooksForVgpInAnyCase()
	{
		assertTrue(PaymentService.IsVGPPurchase("gems_VGP"));
		assertFalse(PaymentService.IsVGPPurchase("coins"));
	}

	@Test
	public void connectionIsHeardAndAPurchaseWithoutItFails()
	{
		ServiceConnection connection = shadowOf(m_application).getBoundServiceConnections().get(0);
		// Calling the callbacks by hand acts as the binding dropping and returning. The purchase
		// in between fails with noServiceConnection true, and the reconnect reports false because
		// it is not the first connection.
		connection.onServiceDisconnected(k_BILLING_COMPONENT);
		PaymentService.PurchaseProduct("coins");
		connection.onServiceConnected(k_BILLING_COMPONENT, m_billingService);

		assertEquals(List.of("onServiceConnected true", "onServiceDisconnected", "onPurchaseFailed true", "onServiceConnected false"),
				_heard());
	}

	@Test
	public void productInfoGivesTheKnownProductsDetails() throws Exception
	{
		// The unknown id is dropped, so the known products keep their order at 0 and 1; each entry
		// is the JSON that addProduct built.
		String[] info = PaymentService.GetProductInfoArray(new String[] { "coins", "unknown", "gems_vgp" });

		assertEquals(2, info.length);
		assertEquals("£0.99", new JSONObject(info[0]).getString("price"));
		assertEquals("Gem Chest", new JSONObject(info[1]).getString("title"));
	}

	@Test
	public void purchaseSucceedsIsCancelledOrFailsByTheBuyScreensResult() throws Exception
	{
		PaymentService.PurchaseProduct("coins");
		IntentForResult buyScreen = shadowOf(m_controller.get()).getNextStartedActivityForResult();
		assertEquals(4321, buyScreen.requestCode);
		Intent paid = m_billingService.pay("coins");
		// receiveResult goes through ExampleActivity.onActivityResult into PaymentService; the
		// empty pending list afterwards shows the purchase was also consumed.
		shadowOf(m_controller.get()).receiveResult(buyScreen.intent, Activity.RESULT_OK, paid);
		assertEquals(_success("coins", paid), _lastHeard());
		assertEquals(0, PaymentService.GetPendingTransactions().length);

		PaymentService.PurchaseProduct("gems_vgp");
		buyScreen = shadowOf(m_controller.get()).getNextStartedActivityForResult();
		shadowOf(m_controller.get()).receiveResult(buyScreen.intent, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
		assertEquals("onPurchaseCancelled", _lastHeard());

		PaymentService.PurchaseProduct("gems_vgp");
		buyScreen = shadowOf(m_controller.get()).getNextStartedActivityForResult();
		// RESULT_OK without purchase data counts as a failure, with noServiceConnection false.
		shadowOf(m_controller.get()).receiveResult(buyScreen.intent, Activity.RESULT_OK, new Intent());
		assertEquals("onPurchaseFailed false", _lastHeard());
	}

	@Test
	public void buyingAnOwnedProductConsumesItAndSucceeds() throws Exception
	{
		// Paying first makes gems_vgp already owned, so the buy request is refused; PaymentService
		// consumes the owned purchase and reports success without starting a buy screen.
		Intent paid = m_billingService.pay("gems_vgp");

		PaymentService.PurchaseProduct("gems_vgp");

		assertNull(shadowOf(m_controller.get()).getNextStartedActivityForResult());
		assertEquals(_success("gems_vgp", paid), _lastHeard());
		assertEquals(0, PaymentService.GetPendingTransactions().length);
	}

	@Test
	public void consumeByIdConsumesAnOwnedProductAndFailsForAnother() throws Exception
	{
		m_billingService.pay("coins");

		PaymentService.ConsumeProductById("coins");
		assertEquals(0, PaymentService.GetPendingTransactions().length);

		// Nothing is owned any more, so this second consume reports a failure.
		PaymentService.ConsumeProductById("coins");
		assertEquals("onPurchaseFailed false", _lastHeard());
	}

	@Test
	public void destroyUnbindsAndInitCanRunAgain()
	{
		m_controller.destroy();
		assertEquals(1, shadowOf(m_application).getUnboundServiceConnections().size());

		_startActivity();
		// Reconnecting reports true again, so Destroy clears the first-connection state before
		// Init starts over.
		assertEquals("onServiceConnected true", _lastHeard());
	}

	@Test
	public void internetAndPaymentsNeedAnActiveNetwork()
	{
		assertTrue(PaymentService.HasInternetConnection());
		assertTrue(PaymentService.CanMakePayments());

		_dropNetwork();
		assertFalse(PaymentService.HasInternetConnection());
		assertFalse(PaymentService.CanMakePayments());
	}

	@Test
	public void restoreGivesTheOwnedProductsOrFailsWithoutNetwork() throws Exception
	{
		m_billingService.pay("coins");
		m_billingService.pay("gems_vgp");

		PaymentService.RestorePurchases();
		assertEquals("onRestoreSuccess [coins, gems_vgp] 2", _lastHeard());

		_dropNetwork();
		PaymentService.RestorePurchases();
		assertEquals("onRestoreFailed", _lastHeard());
	}

	@Test
	public void pendingTransactionsListEachOwnedPurchaseOrNullWithoutNetwork() throws Exception
	{
		Intent coins = m_billingService.pay("coins");
		Intent gems = m_billingService.pay("gems_vgp");

		// Flat triples of product id, Base64 purchase data and signature, one per owned purchase
		// in pay order.
		assertArrayEquals(new String[] { "coins", _base64Data(coins), coins.getStringExtra("INAPP_DATA_SIGNATURE"),
				"gems_vgp", _base64Data(gems), gems.getStringExtra("INAPP_DATA_SIGNATURE") },
				PaymentService.GetPendingTransactions());

		_dropNetwork();
		assertNull(PaymentService.GetPendingTransactions());
	}

	@Test
	public void pendingPurchasesDialogListsTitlesAndItsOkConsumesThem() throws Exception
	{
		m_billingService.pay("coins");
		m_billingService.pay("gems_vgp");

		PaymentService.CheckPendingPurchases();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// A fixed heading, then each pending product's catalogue title, one per line in pay order.
		assertEquals("The following items will be credited to your account:\nBag of Coins\nGem Chest",
				shadowOf(dialog).getMessage().toString());

		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// Lets anything the click queued on the main looper run before the log is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("onConsumedPendingProducts [coins, gems_vgp] 2", _lastHeard());
		assertEquals(0, PaymentService.GetPendingTransactions().length);
	}
}
