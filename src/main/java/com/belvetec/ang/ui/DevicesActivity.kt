/*
 * Shows the signed-in user's registered hardware-ID devices and lets the user delete them. A saved
 * snapshot from DevicesCacheStore is drawn first, and then the list is fetched from the server.
 * Loads run in lifecycleScope on the IO dispatcher, and every view change is switched back to
 * Main. The isRefreshing flag lets only one load run at a time. A successful delete updates the
 * cache and the adapter right away, then asks for a forced reload.
 */
package com.belvetec.ang.ui

import android.app.AlertDialog
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.belvetec.ang.R
import com.belvetec.ang.dto.HwidDevice
import com.belvetec.ang.extension.toast
import com.belvetec.ang.handler.AuthApiClient
import com.belvetec.ang.handler.AuthStore
import com.belvetec.ang.handler.DevicesCacheStore
import com.belvetec.ang.util.Utils

import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DevicesActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {
    private val apiClient = AuthApiClient()
    private lateinit var adapter: DevicesAdapter
    /**
     * Holds the running load coroutine so a new load can cancel the old one before it starts.
     */
    private var refreshJob: Job? = null
    /**
     * Set synchronously before the load coroutine launches and cleared at its very end; while it
     * is true, loadDevices returns without doing anything.
     */
    private var isRefreshing = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content draws behind the status bar, so configureEdgeToEdgeHeader has to push the
        // toolbar below it.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        setContentView(R.layout.activity_devices)
        setupToolbar(findViewById(R.id.toolbar), true, "")
        configureEdgeToEdgeHeader()

        findViewById<TextView>(R.id.tv_devices_title).text = "Мои устройства"

        val recyclerView = findViewById<RecyclerView>(R.id.recycler_devices)
        recyclerView.layoutManager = LinearLayoutManager(this)
        // The adapter gets this device's stable hwid, and the lambda it calls for an item opens
        // the delete confirmation.
        adapter = DevicesAdapter(Utils.getStableHwid(this)) { device ->
            confirmDelete(device)
        }
        recyclerView.adapter = adapter

        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_devices).setOnRefreshListener(this)
        // The empty card stays hidden until a load result decides whether it should show.
        findViewById<View>(R.id.card_devices_empty).visibility = View.GONE

        // The cache is drawn before the network call so a list appears at once; forceRemote=true
        // skips the freshness check.
        renderCachedDevicesIfAny()
        loadDevices(forceRemote = true)
    }

    override fun onResume() {
        super.onResume()
        // When onResume runs right after onCreate, the load started there has already set
        // isRefreshing, so this call returns early.
        loadDevices(forceRemote = false)
    }

    override fun onRefresh() {
        loadDevices(forceRemote = true)
    }

    private fun configureEdgeToEdgeHeader() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // Base height and padding are captured once so that repeated inset passes never add up:
        // with a 168px base and a 72px inset the height is always 240, never 312.
        val baseHeight = toolbar.layoutParams.height
        val basePaddingTop = toolbar.paddingTop

        ViewCompat.setOnApplyWindowInsetsListener(toolbar) { view, insets ->
            val statusInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            val topInset = statusInsets.top
            view.setPadding(
                view.paddingLeft,
                basePaddingTop + topInset,
                view.paddingRight,
                view.paddingBottom
            )
            val layoutParams = view.layoutParams
            layoutParams.height = baseHeight + topInset
            view.layoutParams = layoutParams
            // The insets are returned unconsumed, so other views still receive them.
            insets
        }
        ViewCompat.requestApplyInsets(toolbar)
    }

    private fun renderCachedDevicesIfAny() {
        // With no snapshot or an empty list the method returns without touching the views, so the
        // cache note keeps its layout state.
        val cached = DevicesCacheStore.getSnapshot() ?: return
        if (cached.devices.isEmpty()) {
            return
        }
        adapter.submitList(cached.devices)
        findViewById<View>(R.id.card_devices_empty).visibility = View.GONE
        findViewById<TextView>(R.id.tv_devices_cache_note).apply {
            visibility = View.VISIBLE
            text = "Показываем сохранённый список устройств от ${toReadableSnapshotTime(cached.updatedAtMs)} — обновляем актуальные данные..."
        }
    }

    fun loadDevices(forceRemote: Boolean) {
        // A missing token becomes an empty string and is rejected by the blank check that follows.
        val authToken = AuthStore.authToken.orEmpty()
        if (authToken.isBlank()) {
            toast("Нет токена авторизации")
            return
        }
        if (isRefreshing) return

        if (!forceRemote) {
            // Skip the request while the cached list is less than 15 seconds old
            val cached = DevicesCacheStore.getSnapshot()
            if (cached != null && cached.devices.isNotEmpty()) {
                // For example, a snapshot saved 10,000 ms ago counts as fresh and no request is
                // made; one saved 20,000 ms ago is refetched.
                val freshEnough = System.currentTimeMillis() - cached.updatedAtMs < 15_000L
                if (freshEnough) return
            }
        }

        // The flag is cleared before this line runs, so any earlier job has already reached its
        // end.
        refreshJob?.cancel()
        isRefreshing = true
        refreshJob = lifecycleScope.launch(Dispatchers.IO) {
            withContext(Dispatchers.Main) {
                findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_devices).isRefreshing = true
            }
            runCatching {
                // createdAt is rewritten into display form before saving, so the cache stores
                // already formatted dates.
                apiClient.getHwidDevices(authToken).devices.map { it.copy(createdAt = toReadableDate(it.createdAt)) }
            }.onSuccess { devices ->
                DevicesCacheStore.saveDevices(devices)
                withContext(Dispatchers.Main) {
                    adapter.submitList(devices)
                    findViewById<View>(R.id.card_devices_empty).visibility = if (devices.isEmpty()) View.VISIBLE else View.GONE
                    findViewById<TextView>(R.id.tv_devices_cache_note).visibility = View.GONE
                    if (devices.isEmpty()) {
                        findViewById<TextView>(R.id.tv_devices_empty_note).text =
                            "У этого пользователя пока нет зарегистрированных устройств."
                    }
                }
            }.onFailure { error ->
                withContext(Dispatchers.Main) {
                    // On failure the outcome depends on the cache: with an empty cache the list is
                    // cleared, both cards are hidden and the error is toasted; otherwise the shown
                    // list is kept and the note explains that it is stale.
                    val currentCache = DevicesCacheStore.getSnapshot()?.devices.orEmpty()
                    if (currentCache.isEmpty()) {
                        adapter.submitList(emptyList())
                        findViewById<View>(R.id.card_devices_empty).visibility = View.GONE
                        findViewById<TextView>(R.id.tv_devices_cache_note).visibility = View.GONE
                        toast("Не удалось загрузить устройства: ${error.message}")
                    } else {
                        findViewById<TextView>(R.id.tv_devices_cache_note).apply {
                            visibility = View.VISIBLE
                            text = "Не удалось обновить список устройств, показываем последнее сохранённое состояние."
                        }
                        toast("Не удалось обновить устройства: ${error.message}")
                    }
                }
            }
            withContext(Dispatchers.Main) {
                findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_devices).isRefreshing = false
            }
            // This is cleared after the spinner is stopped and runs on the IO dispatcher, not on
            // Main.
            isRefreshing = false
        }
    }

    private fun confirmDelete(device: HwidDevice) {
        // The device is deleted only when the positive button is pressed; "Отмена" just closes the
        // dialog.
        AlertDialog.Builder(this)
            .setTitle("Удалить устройство?")
            .setMessage(buildDeleteMessage(device))
            .setPositiveButton("Удалить") { _, _ -> deleteDevice(device) }
            .setNegativeButton("Отмена", null)
            .show()
    }

    private fun deleteDevice(device: HwidDevice) {
        val authToken = AuthStore.authToken.orEmpty()
        lifecycleScope.launch(Dispatchers.IO) {
            runCatching {
                apiClient.deleteHwidDevice(authToken, device.hwid)
            }.onSuccess {
                // The item is removed from the cache and the adapter at once, so the list updates
                // before the server reload finishes.
                DevicesCacheStore.removeDevice(device.hwid)
                withContext(Dispatchers.Main) {
                    adapter.removeDevice(device.hwid)
                    updateEmptyStateAfterDelete()
                    toast("Устройство удалено")
                    // This reload is skipped if another load is still running, because of the
                    // isRefreshing guard.
                    loadDevices(forceRemote = true)
                }
            }.onFailure { error ->
                withContext(Dispatchers.Main) {
                    toast("Ошибка удаления: ${error.message}")
                }
            }
        }
    }

    /**
     * Whether the empty card shows depends only on the adapter's current item count, not on the
     * cache.
     */
    fun updateEmptyStateAfterDelete() {
        val hasDevices = adapter.itemCount > 0
        findViewById<View>(R.id.card_devices_empty).visibility =
            if (hasDevices) View.GONE else View.VISIBLE
        if (!hasDevices) {
            findViewById<TextView>(R.id.tv_devices_empty_note).text =
                "У этого пользователя пока нет зарегистрированных HWID-устройств."
        }
    }

    private fun buildDeleteMessage(device: HwidDevice): String {
        // The label falls back from model to platform to hwid, and blank strings count as missing:
        // for example, a blank model with platform "Android" gives "Android".
        val label = device.deviceModel?.takeIf { it.isNotBlank() }
            ?: device.platform?.takeIf { it.isNotBlank() }
            ?: device.hwid
        return "Удалить устройство \"$label\"?\n\nЭто удалит устройство из списка и разлогинит его в приложении."
    }

    /**
     * If formatting throws, the result is an empty string, so the cache note shows no time.
     */
    private fun toReadableSnapshotTime(value: Long): String =
        runCatching {
            Instant.ofEpochMilli(value)
                .atZone(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm", Locale.getDefault()))
        }.getOrElse { "" }

    private fun toReadableDate(value: String): String =
        runCatching {
            // Any "Z" is turned into an explicit "+00:00" offset before parsing. A value that does
            // not parse as an offset timestamp is returned unchanged, so the list shows the raw
            // server string.
            OffsetDateTime.parse(value.replace("Z", "+00:00"))
                .format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm", Locale.getDefault()))
        }.getOrElse { value }
}
