// Replacement for the OUYA SDK's encryption helper, which no registry serves: it decrypts the store's
// {key, iv, blob} answer to a purchase, as the plug-in's own helper does, and gives its "uuid".
package tv.ouya.console.api;

import com.calrilin.billing.ouya.OurOuyaEncryptionHelper;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PublicKey;

import org.json.JSONException;
import org.json.JSONObject;

public class OuyaEncryptionHelper
{
    public String decryptPurchaseResponse( JSONObject response, PublicKey publicKey ) throws GeneralSecurityException, IOException, JSONException
    {
        return OurOuyaEncryptionHelper.decryptResponse( response, publicKey ).getString( "uuid" );
    }
}
