/*
 * Binds DashboardConfigSelectorItem rows into a RecyclerView. submitList swaps in a whole list and
 * redraws every row. Each holder maps an item's fields to text, visibility, colour and background,
 * and forwards row clicks to the callback given at construction.
 */
package com.belvetec.ang.ui

import android.view.LayoutInflater
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.belvetec.ang.R
import com.belvetec.ang.databinding.ItemDashboardConfigBinding

class DashboardConfigSelectorAdapter(
    private val onClick: (DashboardConfigSelectorItem) -> Unit
) : RecyclerView.Adapter<DashboardConfigSelectorAdapter.ConfigViewHolder>() {

    private var items: List<DashboardConfigSelectorItem> = emptyList()

    /**
     * Stores the given list without diffing and signals a full data change, so every visible row
     * rebinds.
     */
    fun submitList(newItems: List<DashboardConfigSelectorItem>) {
        items = newItems
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: android.view.ViewGroup, viewType: Int): ConfigViewHolder {
        val binding = ItemDashboardConfigBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ConfigViewHolder(binding)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ConfigViewHolder, position: Int) {
        holder.bind(items[position])
    }

    inner class ConfigViewHolder(private val binding: ItemDashboardConfigBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: DashboardConfigSelectorItem) {
            val context = binding.root.context
            binding.tvName.text = item.title
            binding.tvDescription.text = item.description.orEmpty()
            binding.tvDescription.visibility =
                if (item.description.isNullOrBlank()) android.view.View.GONE else android.view.View.VISIBLE
            binding.tvPing.text = item.pingText
            // Ping text shows only when no ping is running and the text is not blank; while a ping
            // runs, the spinner shows instead.
            binding.tvPing.visibility =
                if (!item.isPinging && item.pingText.isNotBlank())
                    android.view.View.VISIBLE else android.view.View.GONE
            binding.progressPing.visibility =
                if (item.isPinging) android.view.View.VISIBLE else android.view.View.GONE
            // A negative pingMillis is drawn red; zero, which is the default, and positive values
            // are drawn white.
            binding.tvPing.setTextColor(
                ContextCompat.getColor(
                    context,
                    if (item.pingMillis < 0L) R.color.colorPingRed else android.R.color.white
                )
            )
            binding.root.setBackgroundResource(
                if (item.selected) R.drawable.bg_dashboard_selector_item_selected
                else R.drawable.bg_dashboard_selector_item
            )
            // The listener captures this item, so a click reports whichever item was last bound to
            // the row.
            binding.root.setOnClickListener { onClick(item) }
        }
    }
}
