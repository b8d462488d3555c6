/*
 * Buys one-time items through the store's billing client. The constructor starts the connection,
 * and launchBillingFlow opens a purchase only once that connection is ready. Completed purchases
 * arrive in onPurchasesUpdated, and each one is reported to the server on its own thread. After
 * the server answers "ok", the purchase is consumed. The server status for each item is read from
 * the shared Global_Data.payItems list.
 */
package cylelor.ezchat.chat.play.serviceez.inapp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import cylelor.ezchat.chat.play.serviceez.Global_Data;
import cylelor.ezchat.chat.play.serviceez.http.HttpRequestResponse;

import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

/**
 * Buys the one-time items of Global_Data.payItems through the store's billing client and reports
 * each completed purchase to the server with status_Update_One (action inappStatusOne).
 */
public class BillingDataSource implements PurchasesUpdatedListener, BillingClientStateListener {
	private final Context context;
	private final BillingClient billingClient;

	public BillingDataSource(Context context) {
		// The application context is kept so the client does not hold on to a screen.
		this.context = context.getApplicationContext();
		billingClient = BillingClient.newBuilder(this.context).setListener(this).enablePendingPurchases().build();
		billingClient.startConnection(this);
	}

	@Override
	public void onBillingSetupFinished(BillingResult billingResult) {
	}

	@Override
	public void onBillingServiceDisconnected() {
	}

	/** Looks the item up in the store and opens its purchase screen; without the store nothing is bought. */
	public void launchBillingFlow(final Activity activity, String sku) {
		// The connection callbacks do nothing, so before set-up finishes, or after a disconnect, a
		// purchase request is silently dropped.
		if (!billingClient.isReady()) {
			return;
		}
		SkuDetailsParams params = SkuDetailsParams.newBuilder()
				.setSkusList(Collections.singletonList(sku)).setType(BillingClient.SkuType.INAPP).build();
		// The query answers asynchronously. Only the first details entry is used, and an empty or
		// failed answer opens nothing.
		billingClient.querySkuDetailsAsync(params, (result, details) -> {
			if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && details != null && !details.isEmpty()) {
				SkuDetails skuDetails = details.get(0);
				billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build());
			}
		});
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		// Cancelled or failed flows and null lists end here with no report.
		if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
			return;
		}
		for (final Purchase purchase : purchases) {
			if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
				// Each purchased item gets its own thread because report waits for the server's
				// answer. Pending purchases are skipped.
				new Thread(() -> report(purchase)).start();
			}
		}
	}

	/** The status that the server grants for an item is the one GETBILLITEM lists with it. */
	private void report(Purchase purchase) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String sku = purchase.getSkus().isEmpty() ? "" : purchase.getSkus().get(0);
		String status = "";
		// The last payItems entry whose "item" equals the SKU wins. With no match, an empty status
		// is sent.
		for (int i = 0; i < Global_Data.payItems.length(); i++) {
			JSONObject item = Global_Data.payItems.optJSONObject(i);
			if (item != null && sku.equals(item.optString("item"))) {
				status = item.optString("status");
			}
		}
		// The purchase state is sent twice as text, and the SKU fills two fields.
		String result = new HttpRequestResponse().status_Update_One(prefs.getString("idx", ""), status, sku,
				"" + purchase.getPurchaseState(), prefs.getString("mid", ""), "", purchase.getOrderId(),
				purchase.getOriginalJson(), purchase.getPackageName(), sku, purchase.getPurchaseToken(),
				"" + purchase.getPurchaseState(), "" + purchase.getPurchaseTime(), "" + purchase.isAutoRenewing(),
				purchase.getSignature());
		try {
			// The comparison ignores case, so "OK" also counts. A null or non-JSON answer throws
			// into the catch, and the purchase then stays unconsumed.
			if (new JSONObject(result).getString("success").toLowerCase().equals("ok")) {
				billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
						(consumeResult, token) -> { });
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
