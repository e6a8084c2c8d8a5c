/*
 * Receives touches from a letter selector on behalf of FaceLanguageDialog and forwards them as
 * messages on the dialog's main handler. Finishing touches with the flag set post at once with
 * their letter; all other touches post an empty message after 500 ms.
 */
package face;

import android.util.Log;
import android.view.MotionEvent;

import com.transsion.widgetslib.view.letter.LetterSelectorLayout;

import org.jetbrains.annotations.Nullable;

public final class LetterTouchListener implements LetterSelectorLayout.LetterSelectorConfig.LetterSelectorListener {
    public final FaceLanguageDialog host;

    public LetterTouchListener(FaceLanguageDialog dialog) {
        this.host = dialog;
    }

    @Override
    public void onTouchLetter(@Nullable String letter, int index, int action, boolean enabled) {
        Log.v("FaceToFace", "onTouchLetter:letter=" + letter + ", letterIndex=" + index + ", touchType=" + action + ", enable=" + enabled);
        // Up and cancel with the flag set are sent to the handler at once, after recording the
        // letter.
        if (enabled && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            host.isTrackingScroll = false;
            LetterSelectorLayout.LetterSelectorConfig config = host.letterSelectorConfig;
            if (config != null) {
                config.setSelectorSelectedLetter(letter);
            }

            FaceLanguageDialog.getMainHandler(host).obtainMessage(action, letter).sendToTarget();
        } else {
            // Dropping pending messages for the same action first means a burst of such touches
            // leaves only the last one. That message arrives 500 ms after the final touch.
            FaceLanguageDialog.getMainHandler(host).removeMessages(action);
            FaceLanguageDialog.getMainHandler(host).sendEmptyMessageDelayed(action, 500L);
        }
    }

    public boolean enabledDrawLetters() {
        return true;
    }
}
