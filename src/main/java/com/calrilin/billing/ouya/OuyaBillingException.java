/*
 * Checked exception UnityPlugin uses to carry setup, encryption and reply-check failures up to
 * each entry point, where it is logged and turned into a failure result.
 */
package com.calrilin.billing.ouya;

public class OuyaBillingException extends Exception
{
    private static final long serialVersionUID = 3153355321895491154L;

    public OuyaBillingException()
    {
    }

    public OuyaBillingException( String detailMessage )
    {
        super( detailMessage );
    }

    public OuyaBillingException( String detailMessage, Throwable throwable )
    {
        super( detailMessage, throwable );
    }

    public OuyaBillingException( Throwable throwable )
    {
        super( throwable );
    }
}
