package events;

import android.os.Bundle;

import org.jetbrains.annotations.Nullable;

/**
 * Receiver of in-app events identified by integer code, with an optional Bundle of extras.
 */
public interface OnEventListener {

    /**
     * Called when an in-app event occurs.
     * @param event Event code.
     * @param extras Optional event extras.
     */
    void onEvent(int event, @Nullable Bundle extras);

    final class OnEventListenerDefaults {

        // Default-argument bridge: extras always fall back to null.
        public static void onEventDefault(OnEventListener listener, int event, Bundle extras, int defaultMask, Object marker) {
            listener.onEvent(event, null);
        }
    }
}
