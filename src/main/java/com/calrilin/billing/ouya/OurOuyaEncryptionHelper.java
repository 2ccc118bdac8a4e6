/*
 * Decrypts server replies that arrive as a Base64 RSA-wrapped AES key, an IV and an AES-CBC blob,
 * and turns the purchases array of a decrypted receipt reply into OurOuyaReceipt objects.
 * decryptReceiptResponse calls decryptResponse first, then builds one receipt per array entry
 * through createReceipt with one shared date parser. All methods are static and the class keeps no
 * state.
 */
package com.calrilin.billing.ouya;

import android.util.Base64;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ouya.console.internal.util.OuyaDateParser;

public class OurOuyaEncryptionHelper
{
    /**
     * Prefers the numeric millisecond fields and falls back to older ones; a missing date, sku or
     * priceInCents throws JSONException, while gamer and uuid become empty strings when absent.
     */
    private static OurOuyaReceipt createReceipt( OuyaDateParser parser, JSONObject json ) throws JSONException, ParseException
    {
        Date purchaseDate;
        Date generateDate;
        String identifier;

        if ( json.has( "purchaseDate" ) )
        {
            purchaseDate = new Date( json.getLong( "purchaseDate" ) );
        }
        else
        {
            // Fall back to date
            String date = json.getString( "date" );

            purchaseDate = parser.parse( date );
        }

        if ( json.has( "generateDate" ) )
        {
            generateDate = new Date( json.getLong( "generateDate" ) );
        }
        else
        {
            // Fall back to empty date
            generateDate = new Date();
            // Epoch zero stands for a missing generation time, so callers can tell it apart from a
            // real timestamp.
            generateDate.setTime( 0 );
        }

        identifier = json.optString( "identifier" );

        // optString yields an empty string for a missing key, so a missing or empty identifier
        // both fall back to sku.
        if ( identifier.isEmpty() )
        {
            identifier = json.getString( "sku" );
        }

        return new OurOuyaReceipt( identifier, json.getInt( "priceInCents" ), purchaseDate, generateDate, json.optString( "gamer" ), json.optString( "uuid" ) );
    }

    public static List<OurOuyaReceipt> decryptReceiptResponse( JSONObject response, PublicKey publicKey ) throws GeneralSecurityException, IOException, JSONException, ParseException
    {
        JSONObject decrypted = decryptResponse( response, publicKey );
        JSONArray purchases = decrypted.getJSONArray( "purchases" );
        OuyaDateParser parser = new OuyaDateParser();
        List<OurOuyaReceipt> receipts = new ArrayList<OurOuyaReceipt>( purchases.length() );

        for ( int i = 0; i < purchases.length(); ++i )
        {
            receipts.add( createReceipt( parser, purchases.getJSONObject( i ) ) );
        }

        return receipts;
    }

    public static JSONObject decryptResponse( JSONObject response, PublicKey publicKey ) throws GeneralSecurityException, IOException, JSONException
    {
        // All three parts are required; a missing one throws an unchecked RuntimeException rather
        // than a declared exception.
        if ( !response.has( "key" ) || !response.has( "iv" ) || !response.has( "blob" ) )
        {
            throw new RuntimeException( "Invalid response from server" );
        }

        Cipher rsa = Cipher.getInstance( "RSA/ECB/PKCS1Padding", "BC" );

        // Under RSA, decrypting with the public key recovers data that was encrypted with the
        // matching private key.
        rsa.init( Cipher.DECRYPT_MODE, publicKey );
        // trim removes surrounding whitespace before Base64 decoding; the unwrapped bytes are used
        // directly as the AES key, so their length sets the key size.
        SecretKeySpec key = new SecretKeySpec( rsa.doFinal( Base64.decode( response.getString( "key" ).trim(), Base64.DEFAULT ) ), "AES" );
        IvParameterSpec iv = new IvParameterSpec( Base64.decode( response.getString( "iv" ).trim(), Base64.DEFAULT ) );
        byte[] blob = Base64.decode( response.getString( "blob" ).trim(), Base64.DEFAULT );

        Cipher aes = Cipher.getInstance( "AES/CBC/PKCS5Padding" );

        aes.init( Cipher.DECRYPT_MODE, key, iv );

        // The plaintext must be UTF-8 text forming a JSON object, otherwise JSONException is
        // thrown.
        return new JSONObject( new String( aes.doFinal( blob ), "UTF-8" ) );
    }
}
