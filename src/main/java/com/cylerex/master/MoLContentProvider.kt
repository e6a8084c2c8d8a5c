/*
 * Content provider used as an early startup hook: onCreate stores the application context in a
 * companion field, initialises utility, config and history singletons, installs a process-wide
 * RxJava error handler and, on first open, starts cache work on an IO coroutine. Every data
 * operation returns null or zero, so the provider serves no content.
 */
package com.cylerex.master

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import cache.runCache
import cache.runCacheClean
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.Utils
import com.cylerex.datareport.report.DataAnalysisHelper
import config.AppConfig.AppConfigHolder
import store.HistoryStore
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.plugins.RxJavaPlugins
import java.io.IOException
import java.net.SocketException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class MoLContentProvider : ContentProvider() {

    override fun onCreate(): Boolean {
        /**
         * ContentProvider早于System Application的启动，为了使模块能更容易匹配在早期拿到context对象
         */
        mApplicationContext = context!!

        context?.run {
            // The cast requires the provider's context to be the Application instance; any other
            // Context type throws ClassCastException here.
            Utils.init(this as Application)
            ToastUtils.getDefaultMaker().setNotUseSystemToast()

            setupRxErrorHandler()

            /**
             * 初始化配置holder
             */
            AppConfigHolder.instance.init(this)

            HistoryStore.init(this)

            val sharedPreferences =
                mApplicationContext.getSharedPreferences("com.cylerex.master", Context.MODE_PRIVATE)
            // The flag defaults to true when it was never stored, so a fresh install runs the
            // cache tasks.
            val isFirstOpen = sharedPreferences.getBoolean("is_first_open", true)
            if (isFirstOpen) {
                // GlobalScope ties the work to no lifecycle, so onCreate returns without waiting;
                // inside the coroutine runCache is called before runCacheClean.
                GlobalScope.launch(Dispatchers.IO) {
                    context?.run {
                        runCache(this)
                    }

                    context?.run {
                        runCacheClean()
                    }
                }
            }

            DataAnalysisHelper.setDebug(false)

        }

        // Returning true reports the provider as loaded successfully.
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {
        return null
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int {
        return 0
    }

    /**
     * Routes RxJava errors that have no subscriber to take them to logRxError.
     */
    fun setupRxErrorHandler() {
        // The handler is process-wide and replaces any earlier one, so every error passed to
        // RxJavaPlugins.onError from any stream lands here.
        RxJavaPlugins.setErrorHandler { throwable ->
            logRxError(

                throwable
            )
        }
    }

    companion object {

        /**
         * Reading this before the provider's onCreate has run throws
         * UninitializedPropertyAccessException.
         */
        lateinit var mApplicationContext: Context

        private fun logRxError(e: Throwable) {
            // the type checks lead to no special handling; every error is printed
            if (e is UndeliverableException) {
            }
            if (e is IOException || e is SocketException) {
            }
            if (e is InterruptedException) {
            }
            if (e is NullPointerException || e is IllegalArgumentException) {
            }
            if (e is IllegalStateException) {
            }
            e.printStackTrace()
        }
    }
}
