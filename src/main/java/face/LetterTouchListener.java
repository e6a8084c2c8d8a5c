package face;

import android.util.Log;

import com.transsion.widgetslib.view.letter.LetterSelectorLayout;

import org.jetbrains.annotations.Nullable;

public final class LetterTouchListener implements LetterSelectorLayout.LetterSelectorConfig.LetterSelectorListener {
    public final FaceLanguageDialog host;

    public LetterTouchListener(FaceLanguageDialog dialog) {
        this.host = dialog;
    }

    @Override
    public void onTouchLetter(@Nullable String letter, int index, int action, boolean outside) {
        Log.v("FaceToFace", "onTouchLetter:letter=" + letter + ", letterIndex=" + index + ", touchType=" + action + ", enable=" + outside);
        // Actions 1 and 3 with the flag set are sent to the handler at once, after recording the
        // letter.
        if (outside && (action == 1 || action == 3)) {
            host.isFirstLaunch = false;
            LetterSelectorLayout.LetterSelectorConfig config = host.letterSelectorConfig;
            if (config != null) {
                config.setSelectorSelectedLetter(letter);
            }

            FaceLanguageDialog.getMainHandler(host).obtainMessage(action, letter).sendToTarget();
        } else {
            FaceLanguageDialog.getMainHandler(host).removeMessages(action);
            FaceLanguageDialog.getMainHandler(host).sendEmptyMessageDelayed(action, 500L);
        }
    }

    public boolean enabledDrawLetters() {
        return true;
    }
}
