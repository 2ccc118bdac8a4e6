// Replacement for the OUYA SDK's purchasable, which no registry serves: a product asked for, and for
// a purchase the encrypted payload (the AES key, its IV and the blob, each Base64) sent to the store.
package tv.ouya.console.api;

public class Purchasable
{
    private final String mProductId;
    private final String mEncryptedKey;
    private final String mIv;
    private final String mBlob;

    public Purchasable( String productId )
    {
        this( productId, null, null, null );
    }

    public Purchasable( String productId, String encryptedKey, String iv, String blob )
    {
        mProductId = productId;
        mEncryptedKey = encryptedKey;
        mIv = iv;
        mBlob = blob;
    }

    public String getProductId()
    {
        return mProductId;
    }

    public String getEncryptedKey()
    {
        return mEncryptedKey;
    }

    public String getIv()
    {
        return mIv;
    }

    public String getBlob()
    {
        return mBlob;
    }
}
