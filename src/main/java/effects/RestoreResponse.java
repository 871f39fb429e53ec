package effects;

import jp.co.bandainamcogames.Smap.Market.BillingService;

/**
 * The restore-transactions request whose result reaches the observer.
 */
public class RestoreResponse extends BillingRequest {
	public RestoreResponse(final BillingService service) {
		// Every restore request passes -1 as its start id.
		super(service, -1);
	}
}
