/*
 * Tests UnityPlugin under Robolectric by reading the messages it sends to the game back from the
 * log that UnityPlayer.UnitySendMessage writes. The default OuyaFacade answers at once, so a
 * call's message is already logged when the call returns. Paid purchases and receipts swap in
 * PayingStore through setFacade, which replaces OuyaFacade's singleton, and tearDown puts the
 * saved one back. PayingStore and encrypt use the private half of one RSA key pair, whose public
 * half goes to init, to play the store's side of the encrypted exchange.
 */
package com.calrilin.billing.ouya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Base64;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import tv.ouya.console.api.OuyaFacade;
import tv.ouya.console.api.OuyaResponseListener;
import tv.ouya.console.api.Purchasable;

@RunWith( RobolectricTestRunner.class )
public class UnityPluginTest
{
    /**
     * Created on the first setUp only and shared by every later test in the class.
     */
    private static KeyPair mKeyPair;

    /**
     * The facade OuyaFacade.getInstance() gave before the test, put back in tearDown so a
     * PayingStore does not carry over to the next test.
     */
    private OuyaFacade mStandIn;

    /** A store that is paid: it answers with mAnswer, by default the encrypted uuid of the purchase it got. */
    private static class PayingStore extends OuyaFacade
    {
        /**
         * The answer to both requests; when null at a purchase it is filled in, so a later
         * requestReceipts repeats that purchase's answer.
         */
        private String mAnswer;
        private JSONObject mPayload;

        @Override
        public void requestPurchase( Purchasable purchasable, OuyaResponseListener<String> listener )
        {
            try
            {
                // The plug-in wraps the AES key with RSA under the public key, so the private key
                // unwraps it; that key and the IV then open the blob.
                byte[] key = cipher( "RSA/ECB/PKCS1Padding", Cipher.DECRYPT_MODE, mKeyPair.getPrivate(), null ).doFinal( decode( purchasable.getEncryptedKey() ) );
                Cipher aes = cipher( "AES/CBC/PKCS5Padding", Cipher.DECRYPT_MODE, new SecretKeySpec( key, "AES" ), decode( purchasable.getIv() ) );

                mPayload = new JSONObject( new String( aes.doFinal( decode( purchasable.getBlob() ) ), "UTF-8" ) );
                // With no preset answer the store encrypts back the purchase's own uuid, the
                // answer a matching purchase expects.
                if ( mAnswer == null )
                {
                    mAnswer = encrypt( new JSONObject().put( "uuid", mPayload.getString( "uuid" ) ) ).toString();
                }
                listener.onSuccess( mAnswer );
            }
            catch ( Exception e )
            {
                // Any decryption or JSON failure fails the test at once instead of reaching the
                // listener.
                throw new AssertionError( e );
            }
        }

        @Override
        public void requestReceipts( OuyaResponseListener<String> listener )
        {
            listener.onSuccess( mAnswer );
        }
    }

    @Before
    public void setUp() throws Exception
    {
        if ( mKeyPair == null )
        {
            KeyPairGenerator generator = KeyPairGenerator.getInstance( "RSA" );
            // 1024 bits leaves room under PKCS#1 padding for the 16-byte AES key, the only thing
            // RSA encrypts here.
            generator.initialize( 1024 );
            mKeyPair = generator.generateKeyPair();
        }
        mStandIn = OuyaFacade.getInstance();
        // Closing before each test lets the before-init cases start from a plug-in that no earlier
        // test left initialised.
        UnityPlugin.close();
        UnityPlayer.currentActivity = Robolectric.buildActivity( Activity.class ).setup().get();
    }

    @After
    public void tearDown() throws Exception
    {
        setFacade( mStandIn );
        UnityPlugin.close();
    }

    private static void setFacade( OuyaFacade facade ) throws Exception
    {
        // OuyaFacade keeps its instance in a private static field with no setter, so it is
        // replaced by reflection; the null target is for a static field.
        Field instance = OuyaFacade.class.getDeclaredField( "mInstance" );
        instance.setAccessible( true );
        instance.set( null, facade );
    }

    private static PayingStore payingStore( String answer ) throws Exception
    {
        PayingStore store = new PayingStore();
        store.mAnswer = answer;
        setFacade( store );
        // init runs after setFacade, so the facade it initialises is this PayingStore; it must
        // succeed with the key pair's encoded public key.
        assertTrue( UnityPlugin.init( "developer", mKeyPair.getPublic().getEncoded() ) );
        return store;
    }

    private static byte[] decode( String base64 )
    {
        return Base64.decode( base64, Base64.DEFAULT );
    }

    private static String encode( byte[] bytes )
    {
        // NO_WRAP writes the whole value on one line, without the line breaks DEFAULT would add.
        return Base64.encodeToString( bytes, Base64.NO_WRAP );
    }

    private static Cipher cipher( String transformation, int mode, Key key, byte[] iv ) throws Exception
    {
        // The provider is asked for by the name BC, so a JVM without it registered fails here with
        // NoSuchProviderException.
        Cipher cipher = Cipher.getInstance( transformation, "BC" );
        // A null iv gives null parameters, which is how the RSA calls set up their cipher.
        cipher.init( mode, key, iv == null ? null : new IvParameterSpec( iv ) );
        return cipher;
    }

    /** Encrypts as the OUYA server does: the JSON with a random AES key, that key with the private key. */
    private static JSONObject encrypt( JSONObject json ) throws Exception
    {
        // 16 random bytes make an AES-128 key and 16 more the IV, one AES block.
        byte[] key = new byte[16];
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes( key );
        new SecureRandom().nextBytes( iv );
        byte[] blob = cipher( "AES/CBC/PKCS5Padding", Cipher.ENCRYPT_MODE, new SecretKeySpec( key, "AES" ), iv ).doFinal( json.toString().getBytes( "UTF-8" ) );

        // The AES key is encrypted with the private key so that the public key given to init
        // unwraps it; the result has the key, iv and blob fields PayingStore reads.
        return new JSONObject().put( "key", encode( cipher( "RSA/ECB/PKCS1Padding", Cipher.ENCRYPT_MODE, mKeyPair.getPrivate(), null ).doFinal( key ) ) )
            .put( "iv", encode( iv ) ).put( "blob", encode( blob ) );
    }

    /** The last message that reached the game object through the Unity stand-in for the given method. */
    private static JSONObject lastMessage( String method ) throws Exception
    {
        // UnitySendMessage logs each message as object, dot, method, space, message, so this
        // prefix picks out one method's messages.
        String prefix = UnityPlugin.UNITY_BILLING_MANAGER + "." + method + " ";
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag( UnityPlayer.TAG );

        // Logs build up within a test, so the newest match is found by scanning backward; the
        // failure tests read several messages in turn this way.
        for ( int i = logs.size() - 1; i >= 0; --i )
        {
            if ( logs.get( i ).msg.startsWith( prefix ) )
            {
                return new JSONObject( logs.get( i ).msg.substring( prefix.length() ) );
            }
        }
        throw new AssertionError( "no message for " + method );
    }

    private static JSONObject purchaseFinished() throws Exception
    {
        return lastMessage( UnityPlugin.UNITY_METHOD_ON_PURCHASE_FINISHED );
    }

    private static JSONObject entitlementsFinished() throws Exception
    {
        return lastMessage( UnityPlugin.UNITY_METHOD_ON_QUERY_PURCHASED_ENTITLEMENTS_FINISHED );
    }

    @Test
    public void initTakesOnlyAPublicKey()
    {
        // Bytes that are not an encoded public key make init return false and leave the facade
        // uninitialised.
        assertFalse( UnityPlugin.init( "developer", "no key".getBytes() ) );
        assertFalse( OuyaFacade.getInstance().isInitialized() );
        assertTrue( UnityPlugin.init( "developer", mKeyPair.getPublic().getEncoded() ) );
        assertTrue( OuyaFacade.getInstance().isInitialized() );
    }

    @Test
    public void queryProductsDetailsSendsEachProduct() throws Exception
    {
        UnityPlugin.init( "developer", mKeyPair.getPublic().getEncoded() );
        // The default OuyaFacade answers with one product per requested id, in order, so indexes 0
        // and 1 match the input array.
        UnityPlugin.queryProductsDetails( new String[] { "sword", "shield" }, 0 );

        JSONObject message = lastMessage( UnityPlugin.UNITY_METHOD_ON_QUERY_PRODUCTS_DETAILS_FINISHED );
        JSONArray products = message.getJSONArray( "productsDetails" );
        assertEquals( 0, message.getInt( "result" ) );
        assertEquals( "sword", products.getJSONObject( 0 ).getString( "productId" ) );
        assertEquals( "shield", products.getJSONObject( 1 ).getString( "productId" ) );
    }

    @Test
    public void requestGamerUUIDSendsTheUUID() throws Exception
    {
        UnityPlugin.init( "developer", mKeyPair.getPublic().getEncoded() );
        // The default OuyaFacade makes a random UUID at init, so only that it is non-empty can be
        // checked.
        UnityPlugin.requestGamerUUID();

        JSONObject message = lastMessage( UnityPlugin.UNITY_METHOD_ON_REQUEST_GAMER_UUID_FINISHED );
        assertEquals( 0, message.getInt( "result" ) );
        assertFalse( message.getString( "gamerUUID" ).isEmpty() );
    }

    @Test
    public void requestPurchaseThatTheGamerLeavesIsCancelled() throws Exception
    {
        UnityPlugin.init( "developer", mKeyPair.getPublic().getEncoded() );
        // The default OuyaFacade cancels every purchase; the test expects result 1 for that, with
        // the product and transaction ids echoed back.
        UnityPlugin.requestPurchase( "sword", "transaction-1" );

        JSONObject message = purchaseFinished();
        assertEquals( 1, message.getInt( "result" ) );
        assertEquals( "sword", message.getString( "productId" ) );
        assertEquals( "transaction-1", message.getString( "transactionId" ) );
    }

    @Test
    public void requestPurchasePaidSendsTheSignature() throws Exception
    {
        PayingStore store = payingStore( null );
        // The third argument reaches the payload as the string true under testing, and the
        // transaction id becomes its uuid.
        UnityPlugin.requestPurchase( "sword", "transaction-1", true );

        JSONObject message = purchaseFinished();
        assertEquals( 0, message.getInt( "result" ) );
        assertEquals( "transaction-1", store.mPayload.getString( "uuid" ) );
        assertEquals( "sword", store.mPayload.getString( "identifier" ) );
        assertEquals( "true", store.mPayload.getString( "testing" ) );
        assertEquals( store.mAnswer, message.getJSONObject( "signature" ).toString() );
    }

    @Test
    public void requestPurchaseFailsOnAWrongAnswerOrBeforeInit() throws Exception
    {
        UnityPlugin.requestPurchase( "sword", "transaction-1" );
        assertEquals( 2, purchaseFinished().getInt( "result" ) );

        // Correctly encrypted, but for another uuid, so the answer does not match this purchase.
        payingStore( encrypt( new JSONObject().put( "uuid", "transaction-2" ) ).toString() );
        UnityPlugin.requestPurchase( "sword", "transaction-1" );
        assertEquals( 2, purchaseFinished().getInt( "result" ) );

        // The right uuid, but as unencrypted JSON, which is rejected the same way.
        payingStore( new JSONObject().put( "uuid", "transaction-1" ).toString() );
        UnityPlugin.requestPurchase( "sword", "transaction-1" );
        assertEquals( 2, purchaseFinished().getInt( "result" ) );
    }

    @Test
    public void queryPurchasedEntitlementsSendsEachReceipt() throws Exception
    {
        // The first receipt uses millisecond dates and the identifier, gamer and uuid fields; the
        // second uses a date string and sku and has no generateDate.
        JSONArray purchases = new JSONArray()
            .put( new JSONObject().put( "purchaseDate", 1370000000000L ).put( "generateDate", 1370000060000L ).put( "identifier", "sword" )
                .put( "priceInCents", 99 ).put( "gamer", "gamer-1" ).put( "uuid", "transaction-1" ) )
            .put( new JSONObject().put( "date", "2013-06-01T10:20:30Z" ).put( "sku", "shield" ).put( "priceInCents", 199 ) );
        String answer = encrypt( new JSONObject().put( "purchases", purchases ) ).toString();
        payingStore( answer );
        UnityPlugin.queryPurchasedEntitlements();

        JSONObject message = entitlementsFinished();
        JSONObject first = message.getJSONArray( "receipts" ).getJSONObject( 0 );
        JSONObject second = message.getJSONArray( "receipts" ).getJSONObject( 1 );
        assertEquals( 0, message.getInt( "result" ) );
        assertEquals( answer, message.getJSONObject( "encryptedReceipts" ).toString() );
        // Millisecond timestamps come back as ISO 8601 text in UTC; the two inputs differ by 60000
        // ms, so the outputs differ by one minute.
        assertEquals( "2013-05-31T11:33:20Z", first.getString( "purchaseDate" ) );
        assertEquals( "2013-05-31T11:34:20Z", first.getString( "generatedDate" ) );
        // Receipt fields are renamed: identifier or sku to productId, gamer to gamerUUID, uuid to
        // transactionId, generateDate to generatedDate.
        assertEquals( "sword", first.getString( "productId" ) );
        assertEquals( 99, first.getInt( "priceInCents" ) );
        assertEquals( "gamer-1", first.getString( "gamerUUID" ) );
        assertEquals( "transaction-1", first.getString( "transactionId" ) );
        assertEquals( "2013-06-01T10:20:30Z", second.getString( "purchaseDate" ) );
        // A receipt with no generateDate gets epoch zero as its generatedDate.
        assertEquals( "1970-01-01T00:00:00Z", second.getString( "generatedDate" ) );
        assertEquals( "shield", second.getString( "productId" ) );
    }

    @Test
    public void queryPurchasedEntitlementsFailsOnAnUnencryptedOrFailedAnswer() throws Exception
    {
        UnityPlugin.init( "developer", mKeyPair.getPublic().getEncoded() );
        // The default OuyaFacade fails every receipt request, and the test expects result 2 for
        // that.
        UnityPlugin.queryPurchasedEntitlements();
        assertEquals( 2, entitlementsFinished().getInt( "result" ) );

        // An answer that parses as JSON but is not encrypted also gives result 2.
        payingStore( new JSONObject().put( "purchases", new JSONArray() ).toString() );
        UnityPlugin.queryPurchasedEntitlements();
        assertEquals( 2, entitlementsFinished().getInt( "result" ) );
    }

    @Test
    public void decryptResponseGivesThePlainJSON() throws Exception
    {
        UnityPlugin.init( "developer", mKeyPair.getPublic().getEncoded() );
        assertEquals( "{\"purchases\":[]}", UnityPlugin.decryptResponse( encrypt( new JSONObject().put( "purchases", new JSONArray() ) ).toString() ) );
    }

    @Test
    public void decryptResponseGivesNothingForNoJSONOrBeforeInit() throws Exception
    {
        String response = encrypt( new JSONObject() ).toString();
        // Before init, even a well-formed encrypted answer gives an empty string.
        assertEquals( "", UnityPlugin.decryptResponse( response ) );

        UnityPlugin.init( "developer", mKeyPair.getPublic().getEncoded() );
        // After init, text that is not JSON also gives an empty string rather than an exception.
        assertEquals( "", UnityPlugin.decryptResponse( "no JSON" ) );
    }

    @Test
    public void closeShutsBillingDown() throws Exception
    {
        UnityPlugin.init( "developer", mKeyPair.getPublic().getEncoded() );
        UnityPlugin.close();
        // After close a request gets result 2, as it does before init.
        UnityPlugin.queryProductsDetails( new String[] { "sword" }, 0 );

        assertEquals( 2, lastMessage( UnityPlugin.UNITY_METHOD_ON_QUERY_PRODUCTS_DETAILS_FINISHED ).getInt( "result" ) );
    }
}
