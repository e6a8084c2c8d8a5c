// Stand-in for the event-log class that zenmevex.AthenaLogBridge loads by reflection (not served by
// any registry): every event id is enabled, and each event is written to the log.
package transsion.log;

import android.os.Bundle;
import android.util.Log;

public final class Athena {
    public static boolean isEnable(long event) {
        return true;
    }

    public static void log(long event, String module, int level, Bundle data) {
        Log.i("Athena", event + " " + module + " " + level + " " + data);
    }
}
