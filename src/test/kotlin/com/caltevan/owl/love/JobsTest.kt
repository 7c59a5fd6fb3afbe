/*
 * Each test starts MainActivity through Robolectric as the system would, with the catalog served
 * from stubs/catalog. It checks one visible job by tapping views and reading the intents the
 * activity starts. Catalog address, prefs, installed packages and network state come from TestApp,
 * and most tests wait for the catalog load to finish before touching the screen.
 */
package com.caltevan.owl.love

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.caltevan.owl.love.TestApp.names
import com.caltevan.owl.love.TestApp.row
import com.caltevan.owl.love.TestApp.started
import com.caltevan.owl.love.TestApp.tap
import com.caltevan.theme.AppUIHelper
import com.caltevan.theme.R
import com.caltevan.theme.adapter.ListAdapter
import com.caltevan.theme.api.ApiHelper
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** One test a job, each through MainActivity as Android starts it. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    /**
     * Runs before every test, since earlier tests move the catalog address and the static header
     * position.
     */
    @Before
    fun serve() {
        TestApp.serve()
        // currentPosition is static and outlives each test in the JVM, so a value left by an
        // earlier test would otherwise carry over.
        ListAdapter.currentPosition = 0
    }

    @Test
    fun startShowsHeaderAboveTwoColumnGridAndLoads() {
        // Built directly rather than through TestApp.start, so the catalog load is still running
        // for the checks before finishLoading.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNotNull(TestApp.loading)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.menu_layout).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.dialog_view).visibility)
        // The header and its Apply button are already shown before any catalog has arrived.
        assertEquals("Apply", activity.row(0).findViewById<Button>(R.id.btn).text)
        TestApp.finishLoading()
        val grid = activity.findViewById<RecyclerView>(R.id.recyclerview).layoutManager as GridLayoutManager
        // Position 0, the header, spans both columns; each theme after it takes one column.
        assertEquals(listOf(2, 1, 1), (0..2).map { grid.spanSizeLookup.getSpanSize(it) })
        assertEquals(2, grid.spanCount)
    }

    @Test
    fun catalogListsOtherUninstalledThemesNewestFirst() {
        // An installed theme is left out of the list, so Pebble, present in the served catalog,
        // must not appear.
        TestApp.install("com.example.theme.pebble")
        val activity = TestApp.start().get()
        assertEquals("12000+ downloads", activity.findViewById<TextView>(R.id.subtitle).text.toString())
        assertEquals(listOf("Nebula", "Aurora", "Ember"), activity.names())
        // The downloaded catalog is kept in the cache unchanged, byte for byte; RulesTest relies
        // on this copy when the download fails.
        assertEquals(File("stubs/catalog/bamboo.json").readText(), File(activity.cacheDir, "bamboo").readText())
        // The load also sets the launcher package and class that Apply starts.
        assertEquals("com.example.launcher", ApiHelper.LAUNCHER_PACKAGE)
        assertEquals("com.example.launcher.ApplyThemeActivity", ApiHelper.LAUNCHER_CLASSNAME)
    }

    @Test
    fun themeShowsCoverAndTapOpensItsStorePage() {
        val activity = TestApp.start().get()
        val theme = activity.row(1)
        val cover = theme.findViewById<ImageView>(R.id.im_image)
        // Covers arrive asynchronously, so the check waits for the drawable first.
        TestApp.idleUntil { cover.drawable != null }
        assertNotNull(cover.drawable)
        theme.performClick()
        // Row 1 holds the newest theme, Nebula, so its store page is the one opened.
        assertEquals("market://details?id=com.example.theme.nebula", activity.started().dataString)
    }

    @Test
    fun snapshotTapOpensFullViewWhoseTapShowsItInHeader() {
        val activity = TestApp.start().get()
        val picker = activity.row(0).findViewById<RecyclerView>(R.id.picker)
        val full = activity.findViewById<RecyclerView>(R.id.fullpicker)
        assertEquals(5, picker.adapter!!.itemCount)
        // Position 2 is the third of the five snapshots.
        picker.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.dialog_view).visibility)
        // The full view scrolls to the tapped snapshot after it opens, so its centred item is
        // polled rather than read at once.
        TestApp.idleUntil { centred(full) == 2 }
        assertEquals(2, centred(full))
        full.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.dialog_view).visibility)
        // A lambda, so each check finds the header view the grid holds at that moment rather than
        // one taken before the tap.
        val header = { activity.row(0).findViewById<RecyclerView>(R.id.picker) }
        TestApp.idleUntil { centred(header()) == 2 }
        assertEquals(2, centred(header()))
        // ScaleTransformer gives maxScale at distance 0 and minScale from one item away: the
        // centred snapshot stays at 1 and its neighbour at 0.85.
        assertEquals(1f, header().findViewHolderForAdapterPosition(2)!!.itemView.scaleX, 0.01f)
        assertEquals(0.85f, header().findViewHolderForAdapterPosition(3)!!.itemView.scaleX, 0.01f)
    }

    /**
     * Adapter position of the child under the view's midpoint, or null when no child lies there,
     * as before layout.
     */
    private fun centred(view: RecyclerView) =
        view.findChildViewUnder(view.width / 2f, view.height / 2f)?.let { view.getChildAdapterPosition(it) }

    @Test
    fun applyStartsInstalledLauncherWithThisPackage() {
        TestApp.install("com.example.launcher")
        val activity = TestApp.start().get()
        activity.row(0).findViewById<Button>(R.id.btn).performClick()
        val intent = activity.started()
        assertEquals("com.example.launcher.ApplyThemeActivity", intent.component!!.className)
        assertEquals("com.example.launcher", intent.component!!.packageName)
        // The extra carries this app's own package name for the launcher.
        assertEquals("com.caltevan.owl.love", intent.getStringExtra("package"))
        // The stored apply time is what the rating popup checks rest on.
        assertTrue(TestApp.prefs.getLong(AppUIHelper.THEME_APPLY_MILLIS, 0) > 0)
    }

    @Test
    fun menuTogglesAndEachEntryDoesItsJob() {
        val activity = TestApp.start().get()
        val menu = activity.findViewById<View>(R.id.menu_layout)
        (activity.findViewById<View>(R.id.subtitle).parent as ViewGroup).getChildAt(1).performClick()
        assertEquals(View.VISIBLE, menu.visibility)
        // Tapping the open menu layout itself closes it.
        menu.performClick()
        assertEquals(View.GONE, menu.visibility)

        // performClick runs each entry's listener even though the menu is hidden again.
        activity.findViewById<View>(R.id.rate_theme).performClick()
        assertEquals("Do you like this Theme?", shadowOf(TestApp.dialog).title)
        activity.findViewById<View>(R.id.share_theme).performClick()
        // Share starts a chooser whose EXTRA_INTENT holds the actual share intent with the store
        // link text.
        val share = activity.started().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("?id=com.caltevan.owl.love"))
        activity.findViewById<View>(R.id.delete_theme).performClick()
        val delete = activity.started()
        assertEquals(Intent.ACTION_DELETE to "package:com.caltevan.owl.love", delete.action to delete.dataString)
        activity.findViewById<View>(R.id.privacy_policy).performClick()
        assertEquals("https://privacy-policy.example/", activity.started().dataString)
    }

    @Test
    fun ratingPopupAfterApplyAndRateNowOpensStorePage() {
        // commit writes synchronously, so the apply time is stored before the activity reads it at
        // start.
        TestApp.prefs.edit().putLong(AppUIHelper.THEME_APPLY_MILLIS, System.currentTimeMillis()).commit()
        val activity = TestApp.start().get()
        val popup = TestApp.dialog!!
        assertEquals("Do you like this Theme?", shadowOf(popup).title)
        // tap also runs the looper, so the prefs writes and the store launch are done before the
        // checks.
        popup.tap(AlertDialog.BUTTON_POSITIVE)
        assertEquals(1, TestApp.prefs.getInt(AppUIHelper.RATE_COUNT, 0))
        assertTrue(TestApp.prefs.getLong(AppUIHelper.RATE_MILLIS, 0) > 0)
        assertEquals("market://details?id=com.caltevan.owl.love", activity.started().dataString)
    }

    @Test
    fun backClosesMenuThenFullViewThenFinishes() {
        val activity = TestApp.start().get()
        val menu = activity.findViewById<View>(R.id.menu_layout)
        val full = activity.findViewById<View>(R.id.dialog_view)
        activity.row(0).findViewById<RecyclerView>(R.id.picker).getChildAt(0).performClick()
        activity.onMenuTap(menu)
        // Back closes only the topmost layer: first the menu, while the full view stays up.
        activity.onBackPressed()
        assertEquals(View.GONE to View.VISIBLE, menu.visibility to full.visibility)
        activity.onBackPressed()
        assertEquals(View.GONE, full.visibility)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun stopCancelsRunningLoad() {
        // A stored catalog exists, so a load that fell back to it would add theme rows.
        File(TestApp.app.cacheDir, "bamboo").writeText(File("stubs/catalog/bamboo.json").readText())
        // A loopback socket with a backlog of one that never accepts: the request gets no answer,
        // so the load is still running when the activity is destroyed.
        val activity = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { silent ->
            ApiHelper.CATALOG_URL = "http://127.0.0.1:${silent.localPort}/bamboo.json"
            val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            controller.destroy()
            assertTrue(TestApp.loading!!.isCancelled)
            controller.get()
        }
        TestApp.finishLoading()
        // Two items, the header and the empty row: the cancelled load hands neither a download nor
        // the stored copy to the destroyed activity.
        assertEquals(2, activity.findViewById<RecyclerView>(R.id.recyclerview).adapter!!.itemCount)
    }
}
