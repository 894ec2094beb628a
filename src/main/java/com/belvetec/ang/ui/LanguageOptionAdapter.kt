/*
 * Shows a fixed list of language choices in a RecyclerView, marks the one whose code equals the
 * code given at construction, and passes taps to a callback. The adapter inflates one row layout
 * per holder, and each bind sets the row's texts, check mark and click listener again.
 */
package com.belvetec.ang.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.belvetec.ang.R

class LanguageOptionAdapter(
    private val items: List<LanguageOptionItem>,
    private val selectedCode: String,
    private val onClick: (LanguageOptionItem) -> Unit
) : RecyclerView.Adapter<LanguageOptionAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_language_option, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The selection check is exact string equality on code; with selectedCode "de", only the
        // row with code "de" shows a check, and if no row matches, none does.
        holder.bind(items[position], items[position].code == selectedCode, onClick)
    }

    override fun getItemCount(): Int = items.size

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val flagView: TextView = itemView.findViewById(R.id.tv_language_flag)
        private val titleView: TextView = itemView.findViewById(R.id.tv_language_title)
        private val subtitleView: TextView = itemView.findViewById(R.id.tv_language_subtitle)
        private val checkView: TextView = itemView.findViewById(R.id.tv_language_check)

        fun bind(item: LanguageOptionItem, selected: Boolean, onClick: (LanguageOptionItem) -> Unit) {
            flagView.text = item.flag
            titleView.text = item.title
            subtitleView.text = item.subtitle
            // Both branches must be set, because a recycled holder keeps the visibility from its
            // last bind.
            checkView.visibility = if (selected) View.VISIBLE else View.GONE
            // The listener is replaced on each bind so a reused row reports its current item, not
            // an earlier one.
            itemView.setOnClickListener { onClick(item) }
        }
    }
}
