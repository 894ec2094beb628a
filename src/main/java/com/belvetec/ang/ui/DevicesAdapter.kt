/*
 * Shows HWID devices in a RecyclerView, marks the row whose hwid equals the given current-device
 * id, and passes delete taps to the caller's callback. submitList replaces the whole list and
 * redraws every row. removeDevice drops a single row by hwid with an item-removal notification.
 * The onDelete callback itself removes nothing, so the row stays until removeDevice or submitList
 * is called.
 */
package com.belvetec.ang.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.belvetec.ang.databinding.ItemDeviceBinding
import com.belvetec.ang.dto.HwidDevice

class DevicesAdapter(
    private val currentDeviceHwid: String,
    private val onDelete: (HwidDevice) -> Unit
) : RecyclerView.Adapter<DevicesAdapter.DeviceViewHolder>() {

    private val items = mutableListOf<HwidDevice>()

    fun submitList(newItems: List<HwidDevice>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    fun removeDevice(hwid: String) {
        val index = items.indexOfFirst { it.hwid == hwid }
        // An unknown hwid is ignored, so repeating a removal does nothing; with duplicate hwids
        // only the first match goes.
        if (index < 0) return
        items.removeAt(index)
        notifyItemRemoved(index)
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
        val binding = ItemDeviceBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return DeviceViewHolder(binding)
    }

    override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
        val item = items[position]
        val model = item.deviceModel.orEmpty()
        val platform = item.platform.orEmpty()
        val os = item.osVersion.orEmpty()
        // A blank current id marks no row as current, even a device whose hwid is also blank.
        val isCurrent = currentDeviceHwid.isNotBlank() && item.hwid == currentDeviceHwid

        // Falls back from model to platform to a fixed label, e.g. blank model with platform
        // "Android" gives "Android".
        holder.binding.tvDeviceTitle.text = model.ifBlank { platform.ifBlank { "Устройство" } }

        // Blank parts are dropped so no stray separator appears, e.g. "Android" with a blank os
        // gives just "Android".
        val platformParts = listOf(platform, os).filter { it.isNotBlank() }
        holder.binding.tvDevicePlatform.text = platformParts.joinToString(" • ")
        holder.binding.tvDeviceHwid.text = "HWID: ${item.hwid}"
        holder.binding.tvDeviceCreated.text =
            if (isCurrent) "Добавлено: ${item.createdAt} • текущее устройство" else "Добавлено: ${item.createdAt}"

        holder.binding.tvDeviceCurrent.visibility = if (isCurrent) View.VISIBLE else View.GONE
        // Rebinding resets the listener so a reused holder deletes the item it now shows.
        holder.binding.btnDeleteDevice.setOnClickListener { onDelete(item) }
    }

    class DeviceViewHolder(val binding: ItemDeviceBinding) : RecyclerView.ViewHolder(binding.root)
}
