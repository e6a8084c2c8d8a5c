/*
 * Base view model holding a dark-mode flag that stays unset until posted.
 */
package com.cylerex.translate.framework

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

open class BaseViewModel : ViewModel() {
    val darkMode = MutableLiveData<Boolean>()
}
