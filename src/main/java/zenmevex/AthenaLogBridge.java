/*
 * Finds a logging class by name through reflection and reports whether a given id is enabled
 * there. The static instance runs the lookup once at class load, and later lookups reuse the
 * cached Class.
 */
package zenmevex;

import android.util.Log;

import java.lang.reflect.Method;

public class AthenaLogBridge {

    public static Class<?> athenaClass;

    public static final AthenaLogBridge instance = new AthenaLogBridge();

    public  AthenaLogBridge(){
        Log.d("Zenmevex", "1.0.8");
        athenaClass=loadAthenaClass();
    }

    public static Class<?> loadAthenaClass(){
        try {
            // A failed lookup leaves athenaClass null, so each later call tries Class.forName
            // again.
            if (athenaClass == null) {
                athenaClass = Class.forName("transsion.log.Athena");
            }
            return athenaClass;
        } catch (Exception e) {
            return  null;
        }
    }

    public boolean isEnabled(long id) {
        // Reflectively asks Athena; false when it is missing or the call fails.
        try {
            if(athenaClass != null){
                Method isEnable= athenaClass.getDeclaredMethod("isEnable", long.class);
                return (Boolean) isEnable.invoke(null,id);
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }




}
