// Replacement for the OUYA SDK's listener, which no registry serves: how the store answers a request.
package tv.ouya.console.api;

import android.os.Bundle;

public interface OuyaResponseListener<T>
{
    void onSuccess( T result );

    void onFailure( int errorCode, String errorMessage, Bundle extras );

    void onCancel();
}
