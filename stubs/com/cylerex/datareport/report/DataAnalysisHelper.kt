// Stand-in for the analytics library (not served by any registry): it logs the events it is given.
package com.cylerex.datareport.report

import android.content.Context
import android.util.Log

object DataAnalysisHelper {
    fun setDebug(flag: Boolean) {
        Log.i("DataAnalysis", "debug $flag")
    }

    fun logEvent(context: Context, name: String) {
        Log.i("DataAnalysis", "event $name")
    }

    fun logEvent(context: Context, name: String, params: Map<String, String>) {
        Log.i("DataAnalysis", "event $name $params")
    }
}
