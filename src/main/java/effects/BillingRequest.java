package effects;

import android.os.Bundle;
import android.os.RemoteException;

import jp.co.bandainamcogames.Smap.Market.BillingService;

/**
 * A request to the market's billing service.
 */
public class BillingRequest {
	/**
	 * Neither the service nor the start id is kept.
	 */
	public BillingRequest(final BillingService service, final int startId) {
	}

	/**
	 * Every request bundle names its method under BILLING_REQUEST and uses API version 1.
	 */
	protected Bundle createRequestBundle(final String method) {
		final Bundle request = new Bundle();
		request.putString("BILLING_REQUEST", method);
		request.putInt("API_VERSION", 1);
		return request;
	}

	protected long checkBillingSupported() throws RemoteException {
		// This class always reports UNSUPPORTED; runRequest returns the same on a remote failure.
		return BillingConstants.UNSUPPORTED;
	}

	/**
	 * Runs the request once the service is connected. A remote failure counts as unsupported.
	 */
	public long runRequest() {
		try {
			return checkBillingSupported();
		} catch (final RemoteException e) {
			return BillingConstants.UNSUPPORTED;
		}
	}
}
