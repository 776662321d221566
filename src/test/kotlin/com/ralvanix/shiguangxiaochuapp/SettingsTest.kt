/*
 * Opens the settings page through the home screen's profile tab and checks what each row does. The
 * rows cover toasts, web pages pushed onto the content fragment's back stack, the delete-account
 * dialog and logout. Every click helper idles the main looper, so fragment transactions and toasts
 * have taken effect before an assertion runs. deleteDialog looks the dialog up by tag in the
 * content fragment's child manager and gives null once it is dismissed. The logout test logs in
 * first so there is a stored login to clear.
 */
package com.ralvanix.shiguangxiaochuapp

import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.CheckBox
import androidx.fragment.app.DialogFragment
import com.ralvanix.shiguangxiaochuapp.cookbook.data.local.PreferencesManager
import com.ralvanix.shiguangxiaochuapp.cookbook.ui.login.LoginActivity
import com.ralvanix.shiguangxiaochuapp.cookbook.ui.settings.SettingsFragment
import com.ralvanix.shiguangxiaochuapp.cookbook.ui.web.CancelNoticeFragment
import com.ralvanix.shiguangxiaochuapp.cookbook.ui.web.WebViewFragment
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    private fun openSettings(): Pair<MainActivity, View> {
        // startApp waits until the home recipes are listed, then the profile tab and its settings
        // entry are tapped.
        val activity = startApp()
        activity.window.decorView.click(R.id.navProfile)
        activity.window.decorView.click(R.id.entrySettings)
        assertTrue(activity.topFragment() is SettingsFragment)
        return activity to activity.topFragment().requireView()
    }

    private fun deleteDialog(activity: MainActivity): DialogFragment? {
        // Idling first lets pending show or dismiss transactions commit before the dialog is
        // looked up by tag.
        shadowOf(Looper.getMainLooper()).idle()
        return activity.content().childFragmentManager.findFragmentByTag("delete_account_dialog") as DialogFragment?
    }

    @Test
    fun `version row tells it is the latest and the agreement row opens its web page`() {
        val (activity, settings) = openSettings()
        settings.click(R.id.row_version)
        assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast())

        settings.click(R.id.row_agreement)
        val web = activity.topFragment()
        assertTrue(web is WebViewFragment)
        // Robolectric's WebView shadow records the URL the page was asked to load, so the URL can
        // be checked without a network.
        val loaded = shadowOf(web.requireView().findViewById<WebView>(R.id.webView)).lastLoadedUrl
        assertEquals("https://app.agreement-host.example/agreement/APP_ID/user", loaded)
        // The back button pops the web page and leaves settings on top again.
        web.requireView().click(R.id.btnBack)
        assertTrue(activity.topFragment() is SettingsFragment)
    }

    @Test
    fun `delete account continues only once agreed`() {
        val (activity, settings) = openSettings()
        settings.click(R.id.row_delete_account)
        val dialog = deleteDialog(activity)!!.requireView()
        dialog.click(R.id.btn_continue)
        assertTrue(deleteDialog(activity)!!.isAdded)
        // Without the box ticked, continue keeps the dialog open and shows no toast. The `?: ""`
        // counts a missing toast as empty text.
        assertEquals("", ShadowToast.getTextOfLatestToast() ?: "")

        // Tapping the whole row, not just the checkbox, ticks the box.
        dialog.click(R.id.row_agree)
        assertTrue(dialog.findViewById<CheckBox>(R.id.cb_agree).isChecked)
        dialog.click(R.id.btn_continue)
        // Once agreed, continue shows the not-yet-available toast and dismisses the dialog.
        assertEquals("注销功能即将上线", ShadowToast.getTextOfLatestToast())
        assertNull(deleteDialog(activity))
    }

    @Test
    fun `the cancel link opens the cancel notice page`() {
        val (activity, settings) = openSettings()
        settings.click(R.id.row_delete_account)
        // The cancel-notice link dismisses the dialog before pushing its page.
        deleteDialog(activity)!!.requireView().click(R.id.tv_cancel_notice_link)
        assertNull(deleteDialog(activity))
        assertTrue(activity.topFragment() is CancelNoticeFragment)
        activity.topFragment().requireView().click(R.id.btnBack)
        assertTrue(activity.topFragment() is SettingsFragment)
    }

    @Test
    fun `logout clears the stored login and opens the login page`() {
        logIn()
        val (activity, settings) = openSettings()
        settings.click(R.id.btn_logout)
        // waitFor keeps idling the main looper until the logout work has finished the activity,
        // which a single idle may not cover.
        waitFor { activity.isFinishing }
        assertEquals("", runBlocking { PreferencesManager(activity).getTokenFlow().first() })
        assertFalse(runBlocking { PreferencesManager(activity).getLoggedInFlow().first() })
        // The next started activity recorded by the shadow must be the login screen.
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
