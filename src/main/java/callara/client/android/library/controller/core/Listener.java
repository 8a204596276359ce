package callara.client.android.library.controller.core;

import callara.client.android.utils.ClientException;

/**
 * Callbacks of a controller call, all on the main thread: onStart, then the cached result
 * (onCacheComplete or onCacheFail) when asked for, then onNext and onComplete, or onError.
 */
public abstract class Listener<T> {
    public void onStart(Controller controller) {
    }

    public void onCacheComplete(Controller controller, T result, Object... otherResults) {
    }

    public void onCacheFail(Controller controller) {
    }

    public void onNext(Controller controller, T result, Object... otherResults) {
    }

    public void onComplete(Controller controller) {
    }

    public void onError(Controller controller, ClientException error) {
    }
}
