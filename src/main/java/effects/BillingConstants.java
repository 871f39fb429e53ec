/*
 * Holds the shared -1 value returned by a billing support check.
 */
package effects;

public class BillingConstants
{
  public static long UNSUPPORTED = -1L;
}
