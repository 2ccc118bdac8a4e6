// Stand-in for the OUYA SDK's facade to the OUYA store, a billing and sign-in service that no
// registry serves and that is not rebuilt here. It answers at once and unpaid: every product asked
// for at 0 cents, a gamer UUID made at init, each purchase cancelled, and no receipts.
package tv.ouya.console.api;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class OuyaFacade
{
    private static OuyaFacade mInstance = new OuyaFacade();

    private boolean mInitialized;
    private String mGamerUuid;

    protected OuyaFacade()
    {
    }

    public static OuyaFacade getInstance()
    {
        return mInstance;
    }

    public void init( Context context, String developerId )
    {
        mGamerUuid = UUID.randomUUID().toString();
        mInitialized = true;
    }

    public boolean isInitialized()
    {
        return mInitialized;
    }

    public void shutdown()
    {
        mInitialized = false;
    }

    public void requestProductList( List<Purchasable> purchasables, OuyaResponseListener<ArrayList<Product>> listener )
    {
        ArrayList<Product> products = new ArrayList<Product>( purchasables.size() );

        for ( Purchasable purchasable : purchasables )
        {
            products.add( new Product( purchasable.getProductId(), purchasable.getProductId(), 0 ) );
        }

        listener.onSuccess( products );
    }

    public void requestGamerUuid( OuyaResponseListener<String> listener )
    {
        listener.onSuccess( mGamerUuid );
    }

    public void requestPurchase( Purchasable purchasable, OuyaResponseListener<String> listener )
    {
        listener.onCancel();
    }

    public void requestReceipts( OuyaResponseListener<String> listener )
    {
        listener.onFailure( 0, "The store stand-in holds no developer key to sign receipts with", Bundle.EMPTY );
    }
}
