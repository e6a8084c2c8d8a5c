package utils

import android.content.Context
import android.os.Vibrator
import com.cylerex.master.MoLContentProvider

/**
 * Looked up on each read; a device whose vibrator reports none also gives null.
 */
object VibrationHelper {
    /** The system vibrator, null on a device without one. */
    val vibrator: Vibrator?
        get() = (MoLContentProvider.mApplicationContext.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?)
            ?.takeIf { it.hasVibrator() }
}
