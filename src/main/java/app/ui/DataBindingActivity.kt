/*
 * Base activity that picks a theme from a system property, binds a data-binding layout, calls the
 * subclass hooks initViews then init, styles the status bar for light or night mode and locks
 * portrait orientation. It also pins the font scale when the context is attached, so text ignores
 * the system font size.
 */
package app.ui

import activity.BaseActivity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import android.view.View
import androidx.annotation.LayoutRes
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import com.jaeger.library.StatusBarUtil
import com.cylerex.master.R

abstract class DataBindingActivity<VDB : ViewDataBinding> : BaseActivity() {

    /**
     * The lazy setContentView runs on first access, which onCreate forces through mBinding right
     * after super.onCreate, so the layout is bound before initViews runs.
     */
    val binding: VDB by lazy {
        DataBindingUtil.setContentView<VDB>(this, getLayoutId())
    }

    val mBinding: VDB
        get() = binding

    @LayoutRes
    abstract fun getLayoutId(): Int

    override fun onCreate(savedInstanceState: Bundle?) {
        // SystemProperties is reached by reflection; on any failure brand stays null and the else
        // theme is applied.
        var brand: String? = null
        try {
            val c = Class.forName("android.os.SystemProperties")
            val get = c.getMethod("get", String::class.java)
            brand = get.invoke(c, "ro.tranos.type") as String
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // setTheme is called before super.onCreate so the theme applies to the window and views
        // created afterwards.
        if ("hios" == brand) {
            setTheme(R.style.Theme_Translate)
        } else {
            setTheme(R.style.XOSTheme_Translate)
        }

        super.onCreate(savedInstanceState)
        mBinding.lifecycleOwner = this
        initViews()
        init()
        StatusBarUtil.setColor(this, resources.getColor(R.color.background_base))
        StatusBarUtil.setTranslucentForImageViewInFragment(this, 0, null)
        StatusBarUtil.setLightMode(this)
        // Masks uiMode to its night bits; in night mode the light status bar flag is left out,
        // while both branches draw content under the status bar.
        val nightMode =
            resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        val decorView = window.decorView
        if (nightMode) {
            decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        } else {
            decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    override fun onRestart() {
        super.onRestart()
        println("onRestart=================")
    }

    override fun onResume() {
        super.onResume()

    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
    }

    abstract fun initViews()
    abstract fun init()

    override fun attachBaseContext(newBase: Context?) {
        val resources: Resources? = newBase?.resources
        val configuration = resources?.configuration?.let { Configuration(it) }
        // Forcing fontScale to 1.0 on a copy of the incoming configuration, and attaching a context
        // made with it, keeps text size fixed regardless of the system font size setting.
        configuration?.fontScale = 1.0F
        super.attachBaseContext(configuration?.let { newBase?.createConfigurationContext(it) } ?: newBase)
    }
}
