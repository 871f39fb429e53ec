/*
 * Stand-in for the store's billing service, whose SDK can't be had here. It is not the market:
 * it answers unpaid (every purchase comes back CANCELED) unless a test's own call sets answer,
 * and it reports billing supported unless a test's own call clears billingSupported.
 */
package jp.co.bandainamcogames.Smap.Market;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import effects.BillingCheckRequest;
import effects.IBillingService;
import effects.ObserverRegistry;
import effects.PurchaseResult;
import effects.ResponseCode;
import effects.RestoreResponse;

public class BillingService {
	/** What the market answers to a purchase. */
	public static PurchaseResult answer = PurchaseResult.CANCELED;
	/** What the market answers to the billing check. */
	public static boolean billingSupported = true;

	private static int orders = 0;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Context context;

	/** The market's side of the connection. */
	public static IBillingService getMarketService() {
		return new IBillingService() {
			public Bundle sendRequest(final Bundle request) {
				final Bundle response = new Bundle();
				response.putInt("RESPONSE_CODE", billingSupported ? ResponseCode.OK.ordinal() : ResponseCode.CANCELLED.ordinal());
				return response;
			}

			public IBinder asBinder() {
				return null;
			}
		};
	}

	/** Binds to the market; once connected, the billing check runs. */
	public void setContext(final Context context) {
		this.context = context;
		final BillingService service = this;
		handler.post(new Runnable() {
			public void run() {
				new BillingCheckRequest(service).runRequest();
			}
		});
	}

	public boolean isReady() {
		return context != null;
	}

	public void unbind() {
		context = null;
	}

	/** The market's answer comes back as a new order, recorded through the purchase task. */
	public boolean requestPurchase(final String productId, final String payload) {
		if (context == null) return false;
		ObserverRegistry.startPurchaseTask(context, answer, productId, "order" + (++orders), System.currentTimeMillis(), payload);
		return true;
	}

	/** Nothing was bought, so the restore ends with OK and nothing to restore. */
	public boolean restoreTransactions() {
		if (context == null) return false;
		final BillingService service = this;
		handler.post(new Runnable() {
			public void run() {
				ObserverRegistry.forwardRestoreResult(context, new RestoreResponse(service), ResponseCode.OK);
			}
		});
		return true;
	}
}
