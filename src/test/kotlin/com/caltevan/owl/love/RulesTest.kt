/*
 * Checks the fallbacks behind the jobs. They cover the cached catalog when the download fails or
 * the device is offline, and the empty list when neither exists. They also cover the dialogs Apply
 * shows without a usable launcher and the timing and counting that decide whether the rating popup
 * appears. Tests rewire the shared catalog address and prefs, so serve() resets the address first.
 */
package com.caltevan.owl.love

import android.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.caltevan.owl.love.TestApp.names
import com.caltevan.owl.love.TestApp.row
import com.caltevan.owl.love.TestApp.started
import com.caltevan.owl.love.TestApp.tap
import com.caltevan.theme.AppUIHelper
import com.caltevan.theme.R
import com.caltevan.theme.api.ApiHelper
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules and error paths that the jobs rest on: catalog, Apply and the rating popup. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * The app's cached catalog file, written by a successful load.
     */
    private val stored = File(TestApp.app.cacheDir, "bamboo")
    /**
     * No such file lies under stubs/catalog, so the local server answers 404 and the download
     * fails.
     */
    private val missing = "http://127.0.0.1:8765/missing.json"

    @Before
    fun serve() = TestApp.serve()

    @Test
    fun storedCatalogServesWhenDownloadFailsOrOffline() {
        // This first start downloads the catalog and so writes the stored copy edited below.
        TestApp.start()
        // the stored copy, with one entry that can't be read
        stored.writeText(stored.readText().replace("\"name\": \"Ember\"", "\"title\": \"Ember\""))
        ApiHelper.CATALOG_URL = missing
        // The entry lacking a name key makes toItem throw and is skipped alone; the served file
        // still has Ember, so its absence shows the stored copy was used.
        assertEquals(listOf("Nebula", "Pebble", "Aurora"), TestApp.start().get().names())
        TestApp.serve()
        // The address is restored, yet with no active network the list still comes from the stored
        // copy, again without Ember.
        TestApp.offline()
        assertEquals(listOf("Nebula", "Pebble", "Aurora"), TestApp.start().get().names())
    }

    @Test
    fun noCatalogShowsHeaderAndEmptyRowOnly() {
        // An apply time that, once a catalog loads, brings up the rating popup at start; here it
        // must not.
        TestApp.prefs.edit().putLong(AppUIHelper.THEME_APPLY_MILLIS, System.currentTimeMillis()).commit()
        ApiHelper.CATALOG_URL = missing
        val activity = TestApp.start().get()
        // With no catalog, row 1 is a bare TextView holding the empty message, which names() drops
        // since it has no label view.
        assertEquals("No themes to show yet", (activity.row(1) as TextView).text)
        assertEquals(emptyList<String>(), activity.names())
        assertEquals("", activity.findViewById<TextView>(R.id.subtitle).text.toString())
        assertNull(TestApp.dialog)
    }

    @Test
    fun applyWithoutUsableLauncher() {
        val activity = TestApp.start().get()
        val apply = activity.row(0).findViewById<Button>(R.id.btn)
        // not installed: Yes opens its store page
        apply.performClick()
        // The latest dialog is the missing-launcher one; its Yes opens the launcher's store page.
        assertEquals("Appropriate Launcher doesn't installed", shadowOf(TestApp.dialog).title)
        TestApp.dialog!!.tap(AlertDialog.BUTTON_POSITIVE)
        assertEquals("market://details?id=com.example.launcher", activity.started().dataString)
        // none known, online: only the error
        ApiHelper.LAUNCHER_PACKAGE = ""
        apply.performClick()
        assertTrue(shadowOf(TestApp.dialog).message.endsWith("Try again later"))
        // Online, the error has no second button; offline its positive button reloads instead.
        assertEquals(View.GONE, TestApp.dialog!!.getButton(AlertDialog.BUTTON_NEGATIVE).visibility)
        // none known, offline: Reload loads the catalog again
        TestApp.offline()
        apply.performClick()
        TestApp.dialog!!.tap(AlertDialog.BUTTON_POSITIVE)
        TestApp.finishLoading()
        // The reload reads the catalog again and sets the launcher package back from it.
        assertEquals("com.example.launcher", ApiHelper.LAUNCHER_PACKAGE)
    }

    @Test
    fun ratingPopupWaits() {
        TestApp.start()
        assertNull("nothing stored", TestApp.dialog)
        val now = System.currentTimeMillis()
        // Apply time now, last rating an hour ago, four ratings so far.
        TestApp.prefs.edit().putLong(AppUIHelper.THEME_APPLY_MILLIS, now)
            .putLong(AppUIHelper.RATE_MILLIS, now - 3_600_000).putInt(AppUIHelper.RATE_COUNT, 4).commit()
        TestApp.start()
        assertNull("four ratings wait 20 hours", TestApp.dialog)
        TestApp.prefs.edit().putInt(AppUIHelper.RATE_COUNT, 3).commit()
        // The same hour with a count of 3 is long enough, so this start shows the popup.
        val activity = TestApp.start().get()
        // "Later" only closes it
        TestApp.dialog!!.tap(AlertDialog.BUTTON_NEGATIVE)
        assertEquals(false, TestApp.dialog!!.isShowing)
        assertEquals(3, TestApp.prefs.getInt(AppUIHelper.RATE_COUNT, 0))
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
