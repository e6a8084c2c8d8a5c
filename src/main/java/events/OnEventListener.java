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
}
