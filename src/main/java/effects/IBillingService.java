package effects;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Interface to the billing service.
 */
public interface IBillingService extends IInterface
{

  /**
   * Sends a request to the billing service.
   * 
   * @param request
   *          billing request parameters in a Bundle
   * @return a Bundle with the response
   */
  Bundle sendRequest( Bundle request ) throws RemoteException;
}
