// The start: it does Unity's part and calls the plug-in as a game does. Surefire's default includes
// skip it; the README gives the command that runs it.
package com.calrilin.billing.ouya;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith( RobolectricTestRunner.class )
public class UnityHostExample
{
    @Test
    public void run() throws Exception
    {
        // UnityInterface.context() returns UnityPlayer.currentActivity, so it is set before the
        // first plug-in call.
        UnityPlayer.currentActivity = Robolectric.buildActivity( Activity.class ).setup().get();
        // The products property must be set, or split throws a NullPointerException; its first id
        // is also the one bought below.
        String[] products = System.getProperty( "products" ).split( "," );
        String response = System.getProperty( "response" );

        // The key property names a file whose raw bytes init takes as the public key; init prints
        // false when they are not one.
        System.out.println( "init: " + UnityPlugin.init( System.getProperty( "developerId" ), Files.readAllBytes( Paths.get( System.getProperty( "key" ) ) ) ) );
        UnityPlugin.queryProductsDetails( products, 0 );
        UnityPlugin.requestGamerUUID();
        UnityPlugin.requestPurchase( products[0], UUID.randomUUID().toString() );
        UnityPlugin.queryPurchasedEntitlements();

        // The response property is optional; without it the decryption step is skipped.
        if ( response != null )
        {
            System.out.println( "decryptResponse: " + UnityPlugin.decryptResponse( new String( Files.readAllBytes( Paths.get( response ) ), StandardCharsets.UTF_8 ) ) );
        }

        UnityPlugin.close();
    }
}
