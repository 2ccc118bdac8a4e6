/*
 * Bridges Unity scripts to the Ouya billing facade: static entry points start facade requests, and
 * the listener callbacks answer by passing a JSON string to unitySendMessage addressed to
 * UNITY_BILLING_MANAGER, with one method name per kind of request. init must run first, because it
 * stores the RSA public key in the static mPublicKey and initialises the facade; each request
 * begins with checkInitialized. Purchases are sent encrypted under a fresh AES key wrapped with
 * that RSA key, and encrypted replies are decrypted with it through OurOuyaEncryptionHelper or the
 * library OuyaEncryptionHelper. Each reply carries a result field of 0 success, 1 cancelled or 2
 * failed.
 */
package com.calrilin.billing.ouya;

import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.calrilin.unity3d.UnityInterface;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ouya.console.api.CancelIgnoringOuyaResponseListener;
import tv.ouya.console.api.OuyaEncryptionHelper;
import tv.ouya.console.api.OuyaFacade;
import tv.ouya.console.api.OuyaResponseListener;
import tv.ouya.console.api.Product;
import tv.ouya.console.api.Purchasable;

public class UnityPlugin extends UnityInterface
{
    /**
     * Codes sent as the result field of every reply; only requestPurchase can produce CANCELLED,
     * since its listener is the only one here that overrides onCancel.
     */
    public static final int         BILLING_RESULT_CANCELLED                    = 1;
    public static final int         BILLING_RESULT_FAILED                       = 2;
    public static final int         BILLING_RESULT_SUCCESS                      = 0;
    public static final String      TAG                                         = "MFOuyaBilling";
    /**
     * Unity object that every reply is addressed to; the UNITY_METHOD constants name the method
     * used for each kind of reply.
     */
    public static final String      UNITY_BILLING_MANAGER                       = "MFOuyaBillingManager";
    public static final String      UNITY_METHOD_ON_PURCHASE_FINISHED                       = "OnPurchaseFinished";
    public static final String      UNITY_METHOD_ON_QUERY_PRODUCTS_DETAILS_FINISHED         = "OnQueryProductsDetailsFinished";
    public static final String      UNITY_METHOD_ON_QUERY_PURCHASED_ENTITLEMENTS_FINISHED   = "OnQueryPurchasedEntitlementsFinished";
    public static final String      UNITY_METHOD_ON_REQUEST_GAMER_UUID_FINISHED             = "OnRequestGamerUUIDFinished";
    /**
     * Fixed reply used when building a reply's JSON throws, so Unity still gets a failure result.
     */
    public static final String      UNIVERSAL_FAIL_MESSAGE                      = "{\"result\":\"2\"}";
    private static final SimpleDateFormat ISO8601_DATE_FORMAT;
    static
    {
        // The Z is written as a literal, so the formatter is pinned to UTC below to make the text
        // match; the one instance is shared by every receiptToJSON call.
        ISO8601_DATE_FORMAT = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US );
        ISO8601_DATE_FORMAT.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
    }
    
    /**
     * Set by init and read by purchase encryption and every decryption; null until init parses a
     * key, and checkInitialized does not test it.
     */
    private static PublicKey        mPublicKey;

    /**
     * Tests only the facade; callers catch the exception and report failure in their own way.
     */
    private static void checkInitialized() throws OuyaBillingException
    {
        if ( !OuyaFacade.getInstance().isInitialized() )
        {
            throw new OuyaBillingException( "Trying to use UNINITIALIZED OuyaFacade!" );
        }
    }

    public static void close()
    {
        OuyaFacade.getInstance().shutdown();
    }

    /**
     * Builds a purchase whose payload JSON holds uuid, identifier and testing as the text true or
     * false, encrypted under a fresh AES key and IV; the key is RSA-wrapped and all three byte
     * arrays are Base64 encoded without line breaks. Each checked failure is rethrown as
     * OuyaBillingException naming the failed stage.
     */
    private static Purchasable createPurchasable( String productIdentifier, String uuid, PublicKey publicKey, boolean isTesting ) throws OuyaBillingException
    {
        try
        {
            // Create JSON object with purchase information
            JSONObject data = new JSONObject();

            data.put( "uuid", uuid );
            data.put( "identifier", productIdentifier );
            data.put( "testing", String.valueOf( isTesting ) );
        
            // Generate key
            SecureRandom random = SecureRandom.getInstance( "SHA1PRNG" );
            // Sixteen random bytes give an AES-128 key, new for every purchase.
            byte[] keyBytes = new byte[16];
            
            random.nextBytes( keyBytes );
            SecretKeySpec key = new SecretKeySpec( keyBytes, "AES" );
            
            // Generate initialization vector
            byte[] ivBytes = new byte[16];
            
            // CBC needs an IV of exactly one 16-byte AES block; it travels unencrypted beside the
            // ciphertext.
            random.nextBytes( ivBytes );
            IvParameterSpec iv = new IvParameterSpec( ivBytes );
        
            // Encrypted payload
            Cipher aes = Cipher.getInstance( "AES/CBC/PKCS5Padding", "BC" );
    
            aes.init( Cipher.ENCRYPT_MODE, key, iv );
            
            // PKCS5 padding rounds the ciphertext up to a multiple of 16 bytes, so a 50-byte JSON
            // string becomes 64 bytes.
            byte[] payload = aes.doFinal( data.toString().getBytes( "UTF-8" ) );
        
            // Encrypted key
            Cipher rsa = Cipher.getInstance( "RSA/ECB/PKCS1Padding", "BC" );
        
            rsa.init( Cipher.ENCRYPT_MODE, mPublicKey );
            // Only the 16-byte AES key goes through RSA, which fits in a single PKCS#1 block.
            byte[] encryptedKey = rsa.doFinal( keyBytes );
        
            // Create purchasable
            return new Purchasable( productIdentifier, Base64.encodeToString( encryptedKey, Base64.NO_WRAP ), Base64.encodeToString( ivBytes, Base64.NO_WRAP ), Base64.encodeToString( payload, Base64.NO_WRAP ) );
        }
        catch( GeneralSecurityException e )
        {
            throw new OuyaBillingException( "Purchase encryption -> FAILED!", e );
        }
        catch( IOException e )
        {
            throw new OuyaBillingException( "Purchase transcoding -> FAILED!", e );
        }
        catch( JSONException e )
        {
            throw new OuyaBillingException( "Purchase JSON serialization -> FAILED!", e );
        }
    }
    
    /**
     * Returns the decrypted JSON as text, or the empty string after logging when the facade is not
     * initialised or a checked step fails, so callers must treat empty as failure.
     */
    public static String decryptResponse( String response )
    {
        try
        {
            checkInitialized();
            return OurOuyaEncryptionHelper.decryptResponse( new JSONObject( response ), mPublicKey ).toString();
        }
        catch( GeneralSecurityException e )
        {
            Log.e( TAG, "decryptResponse -> FAILED", e );
        }
        catch( IOException e )
        {
            Log.e( TAG, "decryptResponse -> FAILED", e );
        }
        catch( JSONException e )
        {
            Log.e( TAG, "decryptResponse -> FAILED", e );
        }
        catch( OuyaBillingException e )
        {
            Log.e( TAG, "decryptResponse -> FAILED", e );
        }
        
        return "";
    }
    
    /**
     * Expects the DER bytes of an X.509 SubjectPublicKeyInfo, not Base64 text; bytes that do not
     * parse become OuyaBillingException.
     */
    private static PublicKey generatePublicKey( byte[] rsaKey ) throws OuyaBillingException
    {
        try
        {
            X509EncodedKeySpec x509PublicKey = new X509EncodedKeySpec( rsaKey );
            KeyFactory keyFactory = KeyFactory.getInstance( "RSA" );
            
            return keyFactory.generatePublic( x509PublicKey );
        }
        catch( GeneralSecurityException e )
        {
            throw new OuyaBillingException( "Create encryption key -> FAILED!", e );
        }
    }

    /**
     * The key is parsed and stored before the facade is initialised, so a key that fails to parse
     * logs, returns false and leaves the facade untouched.
     */
    public static boolean init( String developerId, byte[] rsaKey )
    {
        try
        {
            mPublicKey = generatePublicKey( rsaKey );
            OuyaFacade.getInstance().init( context(), developerId );
            return true;
        }
        catch( OuyaBillingException e )
        {
            Log.e( TAG, "init -> FAILED", e );
        }

        return false;
    }
    
    public static void queryProductsDetails( String[] productIdentifiers, int userData )
    {
        try
        {
            checkInitialized();
            List<Purchasable> purchasables = new ArrayList<Purchasable>( productIdentifiers.length );

            for ( String productIdentifier : productIdentifiers )
            {
                // Unlike a purchase, a product lookup sends purchasables carrying only the
                // identifier and no encrypted payload.
                purchasables.add( new Purchasable( productIdentifier ) );
            }

            OuyaFacade.getInstance().requestProductList( purchasables, new CancelIgnoringOuyaResponseListener<ArrayList<Product>>()
            {
                @Override
                public void onFailure( int errorCode, String errorMessage, Bundle extras )
                {
                    unitySendQueryProductsDetailsFinished( BILLING_RESULT_FAILED );
                }

                @Override
                public void onSuccess( ArrayList<Product> products )
                {
                    unitySendQueryProductsDetailsFinished( BILLING_RESULT_SUCCESS, products );
                }
            } );
        }
        catch ( OuyaBillingException e )
        {
            Log.e( TAG, "queryProductsDetails -> FAILED", e );
            // Reports failure at once so Unity still gets a reply when the request never starts.
            unitySendQueryProductsDetailsFinished( BILLING_RESULT_FAILED );
        }
    }

    /**
     * On success both the parsed receipts and the still-encrypted reply are sent to Unity; any
     * exception while reading the reply is logged and reported as FAILED.
     */
    public static void queryPurchasedEntitlements()
    {
        try
        {
            checkInitialized();
            OuyaFacade.getInstance().requestReceipts( new CancelIgnoringOuyaResponseListener<String>()
            {
                @Override
                public void onFailure( int errorCode, String errorMessage, Bundle extras )
                {
                    unitySendQueryPurchasedEntitlementsFinished( BILLING_RESULT_FAILED );
                }
        
                @Override
                public void onSuccess( String receiptResponse )
                {
                    try
                    {
                        JSONObject json = new JSONObject( receiptResponse );
        
                        // A reply missing any of the three encryption parts is treated as a
                        // failure before decryption is tried.
                        if ( !json.has( "key" ) || !json.has( "iv" ) || !json.has( "blob" ) )
                        {
                            throw new OuyaBillingException( "queryPurchasedEntitlements -> received unencrypted response!" );
                        }
        
                        // The original encrypted JSON is forwarded beside the decrypted receipts
                        // under encryptedReceipts.
                        unitySendQueryPurchasedEntitlementsFinished( BILLING_RESULT_SUCCESS, OurOuyaEncryptionHelper.decryptReceiptResponse( json, mPublicKey ), json );
                    }
                    catch ( Exception e )
                    {
                        Log.e( TAG, "queryPurchasedEntitlements -> FAILED", e );
                        unitySendQueryPurchasedEntitlementsFinished( BILLING_RESULT_FAILED );
                    }
                }
            } );
        }
        catch( OuyaBillingException e )
        {
            Log.e( TAG, "queryPurchasedEntitlements -> FAILED", e );
            unitySendQueryPurchasedEntitlementsFinished( BILLING_RESULT_FAILED );
        }
    }
    
    /**
     * Renames fields for Unity, identifier becoming productId, and formats both dates as UTC text;
     * gamerUUID and transactionId pass through and are empty when the server sent none.
     */
    private static JSONObject receiptToJSON( OurOuyaReceipt receipt ) throws JSONException
    {
        JSONObject receiptJSON = new JSONObject();
        receiptJSON.put( "purchaseDate", ISO8601_DATE_FORMAT.format( receipt.getPurchaseDate() ) );
        receiptJSON.put( "generatedDate", ISO8601_DATE_FORMAT.format( receipt.getGeneratedDate() ) );
        receiptJSON.put( "productId", receipt.getIdentifier() );
        receiptJSON.put( "priceInCents", receipt.getPriceInCents() );
        receiptJSON.put( "gamerUUID", receipt.getGamerUUID() );
        receiptJSON.put( "transactionId", receipt.getTransactionId() );
        return receiptJSON;
    }

    /**
     * Asks the facade for the gamer UUID and forwards it; an empty UUID is still sent as success,
     * just without the gamerUUID field.
     */
    public static void requestGamerUUID()
    {
        try
        {
            checkInitialized();
            OuyaFacade.getInstance().requestGamerUuid( new CancelIgnoringOuyaResponseListener<String>()
            {
                @Override
                public void onFailure( int errorCode, String errorMessage, Bundle extras )
                {
                    unitySendRequestGamerUUIDFinished( BILLING_RESULT_FAILED );
                }
    
                @Override
                public void onSuccess( String uuid )
                {
                    unitySendRequestGamerUUIDFinished( BILLING_RESULT_SUCCESS, uuid );
                }
            } );
        }
        catch( OuyaBillingException e )
        {
            Log.e( TAG, "requestGamerUUID -> FAILED", e );
        }
    }

    /**
     * Overload that requests a non-test purchase.
     */
    public static void requestPurchase( final String productId, final String transactionId )
    {
        requestPurchase( productId, transactionId, false );
    }
    
    /**
     * The caller's transactionId is sent inside the encrypted payload as uuid and must come back
     * unchanged in the decrypted reply, otherwise the purchase is reported as FAILED.
     */
    public static void requestPurchase( final String productId, final String transactionId, final boolean isTesting )
    {
        try
        {
            checkInitialized();
            // Encrypting first means a key or JSON failure is reported as FAILED without
            // contacting the facade.
            Purchasable purchasable = createPurchasable( productId, transactionId, mPublicKey, isTesting );
    
            // A plain OuyaResponseListener is used here so that onCancel can report
            // BILLING_RESULT_CANCELLED.
            OuyaFacade.getInstance().requestPurchase( purchasable, new OuyaResponseListener<String>()
            {
                public void onCancel()
                {
                    unitySendPurchaseFinished( BILLING_RESULT_CANCELLED, productId, transactionId );
                }
    
                public void onFailure( int errorCode, String errorMessage, Bundle extras )
                {
                    unitySendPurchaseFinished( BILLING_RESULT_FAILED, productId, transactionId );
                }
    
                public void onSuccess( String receiptResponse )
                {
                    try
                    {
                        OuyaEncryptionHelper helper = new OuyaEncryptionHelper();
                        JSONObject json = new JSONObject( receiptResponse );
        
                        if ( !json.has( "key" ) || !json.has( "iv" ) || !json.has( "blob" ) )
                        {
                            throw new OuyaBillingException( "requestPurchase -> received unencrypted response!" );
                        }
        
                        // The library helper returns the uuid echoed back in the reply; a
                        // decryption failure throws into the FAILED branch below.
                        String uuid = helper.decryptPurchaseResponse( json, mPublicKey );
        
                        // Example: transactionId abc with decrypted uuid abc succeeds, while any
                        // other value, null included, throws and is reported as FAILED.
                        if ( transactionId.equals( uuid ) )
                        {
                            // The encrypted reply is passed on as the signature field.
                            unitySendPurchaseFinished( BILLING_RESULT_SUCCESS, productId, transactionId, json );
                        }
                        else
                        {
                            throw new OuyaBillingException( "requestPurchase -> UUID of received purchase doesn't match!" );
                        }
                    }
                    catch ( Exception e )
                    {
                        Log.e( TAG, "requestPurchase -> processing of receiver IAP receipt -> FAILED!", e );
                        unitySendPurchaseFinished( BILLING_RESULT_FAILED, productId, transactionId );
                    }
                }
            });
        }
        catch( OuyaBillingException e )
        {
            Log.e( TAG, "requestPurchase -> " + productId + " -> " + transactionId + " -> FAILED!", e );
            unitySendPurchaseFinished( BILLING_RESULT_FAILED, productId, transactionId );
        }
    }
    
    /**
     * Reply with no receipt, used for cancel and failure.
     */
    private static void unitySendPurchaseFinished( int paymentResult, String productId, String transactionId )
    {
        unitySendPurchaseFinished( paymentResult, productId, transactionId, null );
    }
    
    /**
     * Builds result, productId and transactionId, and adds signature only when a receipt is given;
     * since org.json put with a null value removes the key, a null id is simply left out.
     */
    private static void unitySendPurchaseFinished( int paymentResult, String productId, String transactionId, JSONObject encryptedReceipt )
    {
        try
        {
            JSONObject decryptedReceipt = new JSONObject();
            decryptedReceipt.put( "result", paymentResult );
            decryptedReceipt.put( "productId", productId );
            decryptedReceipt.put( "transactionId", transactionId );
            
            if ( encryptedReceipt != null )
            {
                decryptedReceipt.put( "signature", encryptedReceipt );
            }
            
            unitySendMessage( UNITY_BILLING_MANAGER, UNITY_METHOD_ON_PURCHASE_FINISHED, decryptedReceipt.toString() );
        }
        catch ( JSONException e )
        {
            // A JSON error still produces a reply, the fixed failure message.
            unitySendMessage( UNITY_BILLING_MANAGER, UNITY_METHOD_ON_PURCHASE_FINISHED, UNIVERSAL_FAIL_MESSAGE );
        }
    }
    
    private static void unitySendQueryProductsDetailsFinished( int paymentResult )
    {
        unitySendQueryProductsDetailsFinished( paymentResult, null );
    }
    
    /**
     * On success each product becomes name, productId and priceInCents in the productsDetails
     * array, and an empty list gives an empty array; with null products, as on failure, only
     * result is sent.
     */
    private static void unitySendQueryProductsDetailsFinished( int paymentResult, ArrayList<Product> products )
    {
        try
        {
            JSONObject jsonObject = new JSONObject();
            
            jsonObject.put( "result", paymentResult );
            
            if ( products != null )
            {
                JSONArray productsDetails = new JSONArray();
                
                for ( Product product : products )
                {
                    JSONObject productDetails = new JSONObject();
                    
                    productDetails.put( "name", product.getName() );
                    productDetails.put( "productId", product.getIdentifier() );
                    productDetails.put( "priceInCents", product.getPriceInCents() );
                    
                    productsDetails.put( productDetails );
                }
                
                jsonObject.put( "productsDetails", productsDetails );
            }

            unitySendMessage( UNITY_BILLING_MANAGER, UNITY_METHOD_ON_QUERY_PRODUCTS_DETAILS_FINISHED, jsonObject.toString() );
        }
        catch ( JSONException e )
        {
            unitySendMessage( UNITY_BILLING_MANAGER, UNITY_METHOD_ON_QUERY_PRODUCTS_DETAILS_FINISHED, UNIVERSAL_FAIL_MESSAGE );
        }
    }
    
    private static void unitySendQueryPurchasedEntitlementsFinished( int paymentResult )
    {
        unitySendQueryPurchasedEntitlementsFinished( paymentResult, null, null );
    }
    
    /**
     * Receipts and encryptedReceipts are added only when both are non-null, so failure replies
     * carry result alone; a JSONException from any single receipt replaces the whole reply with
     * the fixed failure message.
     */
    private static void unitySendQueryPurchasedEntitlementsFinished( int paymentResult, List<OurOuyaReceipt> receipts, JSONObject encryptedReceipts )
    {
        try
        {
            JSONObject jsonObject = new JSONObject();
            
            jsonObject.put( "result", paymentResult );
            
            if ( receipts != null && encryptedReceipts != null )
            {
                JSONArray receiptsJSON = new JSONArray();
                
                for ( OurOuyaReceipt receipt : receipts )
                {
                    receiptsJSON.put( receiptToJSON( receipt ) );
                }
                
                jsonObject.put( "receipts", receiptsJSON );
                jsonObject.put( "encryptedReceipts", encryptedReceipts );
            }
            
            unitySendMessage( UNITY_BILLING_MANAGER, UNITY_METHOD_ON_QUERY_PURCHASED_ENTITLEMENTS_FINISHED, jsonObject.toString() );
        }
        catch ( JSONException e )
        {
            unitySendMessage( UNITY_BILLING_MANAGER, UNITY_METHOD_ON_QUERY_PURCHASED_ENTITLEMENTS_FINISHED, UNIVERSAL_FAIL_MESSAGE );
        }
    }

    private static void unitySendRequestGamerUUIDFinished( int paymentResult )
    {
        unitySendRequestGamerUUIDFinished( paymentResult, null );
    }
    
    /**
     * A null and an empty UUID both leave out the gamerUUID key, so Unity sees only result in
     * either case.
     */
    private static void unitySendRequestGamerUUIDFinished( int paymentResult, String gamerUUID )
    {
        try
        {
            JSONObject jsonResponse = new JSONObject();
            
            jsonResponse.put( "result", paymentResult );
            
            if ( gamerUUID != null && !gamerUUID.isEmpty() )
            {
                jsonResponse.put( "gamerUUID", gamerUUID );
            }
            
            unitySendMessage( UNITY_BILLING_MANAGER, UNITY_METHOD_ON_REQUEST_GAMER_UUID_FINISHED, jsonResponse.toString() );
        }
        catch ( JSONException e )
        {
            unitySendMessage( UNITY_BILLING_MANAGER, UNITY_METHOD_ON_REQUEST_GAMER_UUID_FINISHED, UNIVERSAL_FAIL_MESSAGE );
        }
    }
}
