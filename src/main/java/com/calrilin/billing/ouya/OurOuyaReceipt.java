/*
 * Holds one decrypted purchase in final fields, filled by OurOuyaEncryptionHelper.createReceipt
 * and turned into JSON by UnityPlugin.receiptToJSON; it adds no checks of its own.
 */
package com.calrilin.billing.ouya;

import java.util.Date;

public class OurOuyaReceipt
{
    private final String mIdentifier;
    private final int mPriceInCents;
	private final Date mPurchaseDate;
    private final Date mGeneratedDate;
    private final String mGamerUUID;
    private final String mTransactionId;

	/**
	 * createReceipt passes the JSON gamer field as gamerUUID and uuid as transactionId, each empty
	 * when absent; generatedDate is epoch zero when none was sent.
	 */
	public OurOuyaReceipt( String identifier, int priceInCents, Date purchaseDate, Date generatedDate, String gamerUUID, String transactionId )
	{
	    mIdentifier = identifier;
	    mPriceInCents = priceInCents;
		mPurchaseDate = purchaseDate;
		mGeneratedDate = generatedDate;
		mGamerUUID = gamerUUID;
		mTransactionId = transactionId;
	}

	public String getGamerUUID()
	{
	    return mGamerUUID;
	}

	public Date getGeneratedDate()
	{
		return mGeneratedDate;
	}

    public String getIdentifier()
    {
        return mIdentifier;
    }

	public int getPriceInCents()
	{
	    return mPriceInCents;
	}

	public Date getPurchaseDate()
	{
		return mPurchaseDate;
	}
	
	public String getTransactionId()
	{
	    return mTransactionId;
	}
}
