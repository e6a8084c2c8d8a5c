/*
 * Lists the starred history items with an inline adapter that reuses FaceAdapter's bubble holder
 * but has no live row and no side placement. init subscribes to the HistoryViewModel's item list
 * and status before asking for the first load. Every time the status reaches END, the starred
 * items are loaded again, so the list follows star changes made through it.
 */
package com.cylerex.master.ui.mark

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.activity.viewModels
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.DataBindingActivity
import app.ui.StarMarkBinding
import com.cylerex.master.R
import com.cylerex.master.ui.history.HistoryViewModel
import com.cylerex.master.ui.main.LanguageViewModel
import common.FaceAdapter
import model.HistoryItem
import store.HistoryStore

/**
 * The starred bubbles; unstarring one here loads the list again.
 */
class StarMarkActivity : DataBindingActivity<StarMarkBinding>() {
    /**
     * HistoryViewModel needs the application and the history dao, hence the initializer;
     * HistoryStore.init must have run, or database() throws.
     */
    private val historyViewModel: HistoryViewModel by viewModels {
        viewModelFactory { initializer { HistoryViewModel(application, HistoryStore.database()) } }
    }
    /**
     * The adapter reads only this list, which each emission replaces as a whole.
     */
    private var starred: List<HistoryItem> = emptyList()

    override fun getLayoutId(): Int = R.layout.mol_activity_star_mark

    override fun initViews() {
        binding.starList.layoutManager = LinearLayoutManager(this)
        binding.starList.adapter = object : RecyclerView.Adapter<FaceAdapter.BubbleHolder>() {
            override fun getItemCount() = starred.size

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = FaceAdapter.BubbleHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.mol_face_item_message, parent, false)
            )

            override fun onBindViewHolder(holder: FaceAdapter.BubbleHolder, position: Int) {
                val item = starred[position]
                holder.message.text = item.sourceText
                holder.translation.text = item.text
                holder.star.isSelected = item.starred
                // "STARMARK_LIST" marks toggles from this screen, where FaceAdapter passes
                // "FACE_LIST".
                holder.star.setOnClickListener { historyViewModel.toggleStar(item, "STARMARK_LIST", holder.star) }
            }
        }
    }

    override fun init() {
        historyViewModel.historyLiveData.observe(this) {
            starred = it
            // The whole list is replaced and no diff is computed, so every row is rebound.
            binding.starList.adapter?.notifyDataSetChanged()
        }
        historyViewModel.statusLiveData.observe(this) {
            // END from the status LiveData is the signal to reload the starred items.
            if (it == LanguageViewModel.PlaybackState.END) historyViewModel.loadStarred()
        }
        historyViewModel.loadStarred()
    }
}
