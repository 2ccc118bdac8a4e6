// Replacement for the OUYA SDK's product, which no registry serves: a product the store sells.
package tv.ouya.console.api;

public class Product
{
    private final String mIdentifier;
    private final String mName;
    private final int mPriceInCents;

    public Product( String identifier, String name, int priceInCents )
    {
        mIdentifier = identifier;
        mName = name;
        mPriceInCents = priceInCents;
    }

    public String getIdentifier()
    {
        return mIdentifier;
    }

    public String getName()
    {
        return mName;
    }

    public int getPriceInCents()
    {
        return mPriceInCents;
    }
}
