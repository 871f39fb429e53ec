/*
 * Checked exception for billing failures, with or without a message.
 */
package effects;

/**
 * 課金処理の例外
 */
public class BillingException extends Exception
{

  public BillingException( )
  {
  }

  public BillingException( String detailMessage )
  {
    super( detailMessage );
  }
}
