/*
 * Builds a ResultViewModel from AppConfig's shared repository for any requested class; the cast is
 * unchecked.
 */
package com.cylerex.master.ui.main

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import config.AppConfig

class ResultViewModelFactory(private val app: Application) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        ResultViewModel(AppConfig.AppConfigHolder.repository, app) as T
}
