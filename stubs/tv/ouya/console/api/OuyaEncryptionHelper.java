// Replacement for the OUYA SDK's encryption helper, which no registry serves: it decrypts the store's
// {key, iv, blob} answer to a purchase (the AES key with the game's public key) and gives its "uuid".
package tv.ouya.console.api;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.PublicKey;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class OuyaEncryptionHelper
{
    public String decryptPurchaseResponse( JSONObject response, PublicKey publicKey ) throws GeneralSecurityException, JSONException, UnsupportedEncodingException
    {
        Cipher rsa = Cipher.getInstance( "RSA/ECB/PKCS1Padding", "BC" );

        rsa.init( Cipher.DECRYPT_MODE, publicKey );
        byte[] keyBytes = rsa.doFinal( Base64.decode( response.getString( "key" ), Base64.DEFAULT ) );

        Cipher aes = Cipher.getInstance( "AES/CBC/PKCS5Padding" );

        aes.init( Cipher.DECRYPT_MODE, new SecretKeySpec( keyBytes, "AES" ), new IvParameterSpec( Base64.decode( response.getString( "iv" ), Base64.DEFAULT ) ) );
        byte[] purchase = aes.doFinal( Base64.decode( response.getString( "blob" ), Base64.DEFAULT ) );

        return new JSONObject( new String( purchase, "UTF-8" ) ).getString( "uuid" );
    }
}
