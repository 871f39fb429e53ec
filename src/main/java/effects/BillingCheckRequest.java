/*
 * Asks the market service whether billing is supported and passes the yes-or-no answer to
 * ObserverRegistry. The request id given to the superclass is -1.
 */
package effects;

import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import jp.co.bandainamcogames.Smap.Market.BillingService;

public class BillingCheckRequest extends BillingRequest
{
  final BillingService service;
  
  public BillingCheckRequest(BillingService context)
  {
    super(context, -1);
    service = context;
  }
  
  @Override
  protected long checkBillingSupported() throws RemoteException
  {
      Bundle request = createRequestBundle("CHECK_BILLING_SUPPORTED");
      Bundle response = BillingService.getMarketService().sendRequest(request);
      int responseCode = response.getInt("RESPONSE_CODE");
      Log.i("BillingService", (new StringBuilder().append("CheckBillingSupported response code: ").append(ResponseCode.fromCode(responseCode)).toString()));
      // Only a response code equal to the ordinal of ResponseCode.OK counts as supported. Any
      // other code reports false.
      boolean billingSupported = responseCode == ResponseCode.OK.ordinal();
      ObserverRegistry.forwardBillingSupported(billingSupported);
      return BillingConstants.UNSUPPORTED;
  }
}
