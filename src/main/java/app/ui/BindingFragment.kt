/*
 * Gives dialog fragments a data-binding view: subclasses name the layout through getLayoutId, and
 * onCreateView inflates it, ties the binding to the view's lifecycle and returns its root.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.DialogFragment

/**
 * A dialog fragment whose view is the data-binding layout getLayoutId().
 */
abstract class BindingFragment<VDB : ViewDataBinding> : DialogFragment() {
    /**
     * Set only in onCreateView; reading it before then throws.
     */
    lateinit var binding: VDB

    @LayoutRes
    abstract fun getLayoutId(): Int

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = DataBindingUtil.inflate(inflater, getLayoutId(), container, false)
        // The view lifecycle, not the fragment's, governs LiveData bindings, so they stop with the
        // view.
        binding.lifecycleOwner = viewLifecycleOwner
        return binding.root
    }
}
