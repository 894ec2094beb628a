/*
 * Inflates thirteen layouts through their generated view bindings inside a Robolectric activity
 * and checks that each root measures and lays out to a non-zero size. Each list entry pairs a
 * layout name, used only in failure messages, with a lambda that calls its binding's inflate with
 * attachToParent false. One activity, inflater and parent serve every entry, and the loop stops at
 * the first layout that fails.
 */
package com.belvetec.ang.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.viewbinding.ViewBinding

import com.belvetec.ang.databinding.ActivityAuthBinding
import com.belvetec.ang.databinding.ActivityDevicesBinding
import com.belvetec.ang.databinding.ActivityOpenSourceLicensesBinding
import com.belvetec.ang.databinding.BottomSheetConfigSelectorBinding
import com.belvetec.ang.databinding.BottomSheetLanguagePickerBinding
import com.belvetec.ang.databinding.DialogPasswordResetBinding
import com.belvetec.ang.databinding.DialogTelegramVpnReminderBinding
import com.belvetec.ang.databinding.ItemDashboardConfigBinding
import com.belvetec.ang.databinding.ItemDeviceBinding
import com.belvetec.ang.databinding.ItemLanguageOptionBinding
import com.belvetec.ang.databinding.ViewDashboardBalanceDrawerBinding
import com.belvetec.ang.databinding.ViewDashboardDevicesDrawerBinding
import com.belvetec.ang.databinding.ViewDashboardProfileDrawerBinding

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LayoutsInflateTest {

    /**
     * Every layout goes through its binding's inflate(), as the app's screens and adapters do, with
     * the app theme's inflater; bind() throws on a missing id or a view of another type. Each root
     * is then measured and laid out, which runs ContentProgressLayout's own measuring.
     */
    @Test
    fun everyLayoutInflatesThroughItsBinding() {
        // setup() drives the activity through create, start, resume and visible, so its
        // layoutInflater carries the activity's theme, which theme attribute references in the
        // layouts resolve against.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val inflater = activity.layoutInflater
        // A throwaway parent: with attachToParent false each root gets layout params built from
        // the parent for its layout_width and layout_height but is never added to it, so the same
        // parent can be reused for all thirteen layouts.
        val parent = FrameLayout(activity)
        val inflaters: List<Pair<String, (LayoutInflater, ViewGroup) -> ViewBinding>> = listOf(
            "activity_auth" to { i, p -> ActivityAuthBinding.inflate(i, p, false) },
            "activity_devices" to { i, p -> ActivityDevicesBinding.inflate(i, p, false) },
            "activity_open_source_licenses" to { i, p -> ActivityOpenSourceLicensesBinding.inflate(i, p, false) },
            "bottom_sheet_config_selector" to { i, p -> BottomSheetConfigSelectorBinding.inflate(i, p, false) },
            "bottom_sheet_language_picker" to { i, p -> BottomSheetLanguagePickerBinding.inflate(i, p, false) },
            "dialog_password_reset" to { i, p -> DialogPasswordResetBinding.inflate(i, p, false) },
            "dialog_telegram_vpn_reminder" to { i, p -> DialogTelegramVpnReminderBinding.inflate(i, p, false) },
            "item_dashboard_config" to { i, p -> ItemDashboardConfigBinding.inflate(i, p, false) },
            "item_device" to { i, p -> ItemDeviceBinding.inflate(i, p, false) },
            "item_language_option" to { i, p -> ItemLanguageOptionBinding.inflate(i, p, false) },
            "view_dashboard_balance_drawer" to { i, p -> ViewDashboardBalanceDrawerBinding.inflate(i, p, false) },
            "view_dashboard_devices_drawer" to { i, p -> ViewDashboardDevicesDrawerBinding.inflate(i, p, false) },
            "view_dashboard_profile_drawer" to { i, p -> ViewDashboardProfileDrawerBinding.inflate(i, p, false) },
        )
        for ((name, inflate) in inflaters) {
            // Any exception from inflation or bind() is rethrown as an AssertionError naming the
            // layout and keeping the cause, so the failure says which layout broke; layouts later
            // in the list are then not tried.
            val root = try {
                inflate(inflater, parent).root
            } catch (e: Exception) {
                throw AssertionError("$name does not inflate through its binding: $e", e)
            }
            // Width is fixed at exactly 1080 px and height capped at 1920 px AT_MOST, so a
            // wrap_content root takes its content's height up to 1920.
            root.measure(
                View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST),
            )
            // layout() after measure() runs onLayout through the whole tree, so errors in layout
            // code surface here as well as in measuring.
            root.layout(0, 0, root.measuredWidth, root.measuredHeight)
            // A root that measures to 0 in either direction, such as one whose children are all
            // gone, fails with the layout's name.
            assertTrue("$name lays out with no size", root.measuredWidth > 0 && root.measuredHeight > 0)
        }
    }
}
