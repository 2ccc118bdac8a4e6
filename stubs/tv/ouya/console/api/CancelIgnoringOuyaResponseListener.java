// Replacement for the OUYA SDK's listener that ignores a cancel, which no registry serves.
package tv.ouya.console.api;

public abstract class CancelIgnoringOuyaResponseListener<T> implements OuyaResponseListener<T>
{
    @Override
    public void onCancel()
    {
    }
}
