/*
 * Length filter that also notifies an optional callback whenever the parent filter alters the
 * typed input, as when text would pass the maximum.
 */
package app.ui.outline;

import android.text.InputFilter;
import android.text.Spanned;

import org.jetbrains.annotations.Nullable;

public final class LengthLimitFilter extends InputFilter.LengthFilter {

    @Nullable
    public final LengthLimitCallback callback;

    public LengthLimitFilter(int max, @Nullable LengthLimitCallback callback) {
        super(max);
        this.callback = callback;
    }

    @Override
    @Nullable
    public CharSequence filter(@Nullable CharSequence source, int start, int end, @Nullable Spanned dest, int dstart, int dend) {
        CharSequence result = super.filter(source, start, end, dest, dstart, dend);
        // LengthFilter returns null when input is accepted as is, so a non-null result means the
        // edit was trimmed or dropped.
        if (result != null && this.callback != null) {
            this.callback.onLimitReached();
        }
        return result;
    }
}
