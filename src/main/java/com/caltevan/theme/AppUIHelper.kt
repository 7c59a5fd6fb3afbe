/*
 * Builds and drives the theme screen for its hosting activity. startRendering must run first: it
 * sets the content view that every lazily found view depends on, wires the two-column list and the
 * menu, decides from stored timestamps whether a rating popup is due, and starts loading through
 * ApiHelper into the adapter. onFinishLoading then shows the download count and the popup if one
 * is due. applyTap hands the theme to an external launcher and records the apply time that the
 * next initSettings reads. Back presses close the menu first, then the dialog view.
 */
package com.caltevan.theme

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.caltevan.theme.adapter.ListAdapter
import com.caltevan.theme.api.ApiHelper
import com.caltevan.theme.dialog.FullSnapDialog
import com.caltevan.theme.utils.launchPlayStore
import com.caltevan.theme.utils.netConnected
import com.caltevan.theme.utils.packageAvailable
import com.startapp.sdk.adsbase.StartAppSDK

/**
 * The ad SDK is initialised in the constructor, so it runs as soon as the activity first touches
 * its lazy helper.
 */
class AppUIHelper(val activity: Activity) {
    init {
        StartAppSDK.init(activity, "YOUR_STARTAPP_APP_ID", true)
    }

    /**
     * Each view lookup is lazy and resolved on first use, so none of these may be read before
     * setContentView runs in startRendering, or no view would be found.
     */
    private val list: RecyclerView by lazy {
        activity.findViewById(R.id.recyclerview)
    }

    /**
     * Created with a reference back to this helper.
     */
    internal val adapter: ListAdapter by lazy {
        ListAdapter(this)
    }

    private val menuLayout: FrameLayout by lazy {
        activity.findViewById(R.id.menu_layout)
    }

    private val dialogView: FrameLayout by lazy {
        activity.findViewById(R.id.dialog_view)
    }

    private val subtitle: TextView by lazy {
        activity.findViewById(R.id.subtitle)
    }

    fun startRendering() {
        activity.setContentView(R.layout.activity_main)
        // Two-column grid where an item row takes one column and every other type spans the full
        // row.
        list.layoutManager = GridLayoutManager(activity, 2).also {
            it.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    // With two columns, an ITEM takes span 1 so two items sit side by side, while
                    // any other type takes span 2 and fills the row alone.
                    return if (adapter.getItemViewType(position) == ListAdapter.ITEM) 1 else 2
                }
            }
        }
        list.adapter = adapter
        initMenu()

        // Runs before loading starts, so shouldShowRate is already decided when ApiHelper.call
        // begins.
        initSettings()
        FullSnapDialog.init(this)
        // Loading work started here is ended by stopRendering, which the activity calls from
        // onDestroy.
        ApiHelper.call(adapter)
    }

    private fun initMenu() {
        // Tapping the overlay while it is shown hides it.
        menuLayout.setOnClickListener {
            menuLayout.visibility =
                if (menuLayout.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
        activity.findViewById<TextView>(R.id.rate_theme)
            .setOnClickListener {
                // Each entry hides the menu before acting, so the overlay is not left open behind
                // the dialog or the started activity.
                menuLayout.visibility = View.GONE
                showReviewAlert()
            }
        activity.findViewById<TextView>(R.id.share_theme)
            .setOnClickListener {
                menuLayout.visibility = View.GONE
                // A failure to start the activity is swallowed, so the tap then only closes the
                // menu; the same holds for the entries below.
                try {
                    activity.startActivity(
                        Intent.createChooser(
                            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(
                                Intent.EXTRA_TEXT,
                                "Hey!!\n" +
                                        "I've found these unique themes to decorate my phone, you " +
                                        "should try it once, it's free on Google Play, Download Now https://play.google.com/store/apps/details?id=" + activity.packageName
                            ),
                            "Share by..."
                        )
                    )
                } catch (e: Exception) {
                }
            }
        activity.findViewById<TextView>(R.id.delete_theme)
            .setOnClickListener {
                menuLayout.visibility = View.GONE
                try {
                    // ACTION_DELETE with a package: URI asks the system to uninstall this app.
                    activity.startActivity(
                        Intent(
                            Intent.ACTION_DELETE,
                            Uri.parse("package:" + activity.packageName)
                        )
                    )
                } catch (e: Exception) {
                }
            }
        activity.findViewById<TextView>(R.id.privacy_policy)
            .setOnClickListener {
                menuLayout.visibility = View.GONE
                try {
                    activity.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://privacy-policy.example/")
                        )
                    )
                } catch (e: Exception) {
                }
            }
    }

    fun stopRendering() {
        ApiHelper.destroy()
    }

    /**
     * Closes at most one overlay per press, the menu before the dialog view; returning false lets
     * the activity run its default back handling.
     */
    fun handleBack(): Boolean {
        if (menuLayout.visibility == View.VISIBLE) {
            menuLayout.visibility = View.GONE
            return true
        }
        if (dialogView.visibility == View.VISIBLE) {
            dialogView.visibility = View.GONE
            return true
        }
        return false
    }

    fun openMenu(v: View) {
        // The View argument is unused; each call flips the menu between shown and gone.
        menuLayout.visibility = if (menuLayout.visibility == View.VISIBLE) View.GONE else View.VISIBLE
    }

    /**
     * Set by initSettings and cleared by showReviewAlert, so each decision yields at most one
     * automatic popup.
     */
    internal var shouldShowRate = false

    // Asks for a rating only after a theme was applied since the last popup,
    // and once enough time has passed since the last rating and the last popup.
    private fun initSettings() {
        val prefs =
            activity.getSharedPreferences(Application_Preferences, Context.MODE_PRIVATE)
        // Missing keys read as 0, so before any apply appliedMillis is not greater than
        // popUpShownMillis and no popup is planned.
        val appliedMillis = prefs.getLong(THEME_APPLY_MILLIS, 0)
        val yesTapMillis = prefs.getLong(RATE_MILLIS, 0)
        val popUpShownMillis = prefs.getLong(POPUP_TIME, 0)
        val rateCount = prefs.getInt(RATE_COUNT, 0)

        if (appliedMillis > popUpShownMillis) {
            // With rateCount 4 the wait since the last Rate Now tap is 4*5*1000*3600 = 72,000,000
            // ms (20 hours), growing 5 hours per further tap; at 3 or fewer it is 900,000 ms (15
            // minutes).
            val millis = if (rateCount > 3) {
                rateCount * 5 * 1000 * 3600L
            } else {
                15 * 60 * 1000L
            }
            // Both gaps must hold: a popup shown 4 minutes ago blocks it even when the rating gap
            // has passed, since the second check needs over 300,000 ms.
            shouldShowRate = System.currentTimeMillis() - yesTapMillis > millis && System.currentTimeMillis() - popUpShownMillis > 5 * 60 * 1000L
        }
    }

    /**
     * A null or blank LAUNCHER_PACKAGE leads to an error dialog whose options depend on
     * connectivity; offline, Reload reruns ApiHelper.call with the same adapter.
     */
    internal var applyTap: () -> Unit = {
        if (ApiHelper.LAUNCHER_PACKAGE.isNullOrBlank()) {
            if (activity.applicationContext.netConnected()) {
                AlertDialog.Builder(activity)
                    .setTitle("Oops!!It seems an error has occurred")
                    .setMessage("We can't locate an appropriate launcher installed on your phone\nTry again later")
                    .setPositiveButton(android.R.string.ok, null)
                    .create()
                    .show()
            } else {
                AlertDialog.Builder(activity)
                    .setTitle("Oops!!It seems an error has occurred")
                    .setMessage("We're unable to find an appropriate launcher installed on your phone\nPlease connect to the internet at once and try to reload it once again")
                    .setPositiveButton(
                        "Reload"
                    ) { _, _ ->
                        ApiHelper.call(adapter)
                    }
                    .setNegativeButton("Cancel", null)
                    .create()
                    .show()
            }
        } else {
            val launcherPackage = ApiHelper.LAUNCHER_PACKAGE
            // The launcher is only started when its package is installed; otherwise Yes passes
            // launcherPackage to launchPlayStore.
            if (activity.packageAvailable(launcherPackage)) {
                try {
                    // Opens the launcher's named class in a new task and passes this app's package
                    // name under the extra key package.
                    activity.startActivity(Intent(Intent.ACTION_VIEW).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setClassName(launcherPackage, ApiHelper.LAUNCHER_CLASSNAME)
                        .putExtra("package", activity.packageName))
                    val prefs =
                        activity.getSharedPreferences(Application_Preferences, Context.MODE_PRIVATE)
                    // Stored only after startActivity returns without throwing; this timestamp is
                    // what lets initSettings plan a rating popup on a later start.
                    prefs.edit()
                        .putLong(THEME_APPLY_MILLIS, System.currentTimeMillis())
                        .apply()
                } catch (e: Exception) {
                    AlertDialog.Builder(activity)
                        .setTitle("Oops!!It seems an error has occurred")
                        .setMessage("We can't open the launcher to apply this theme\nTry again later")
                        .setPositiveButton(android.R.string.ok, null)
                        .create()
                        .show()
                }
            } else {
                AlertDialog.Builder(activity)
                    .setTitle("Appropriate Launcher doesn't installed")
                    .setMessage("Oh,You don't seem to have suitable Launcher app installed in your mobile\nWill you install this same launcher,if so I can redirect to the Play store?")
                    .setPositiveButton(
                        "Yes"
                    ) { _, _ ->
                        activity.launchPlayStore(launcherPackage)
                    }
                    .setNegativeButton("No", null)
                    .create()
                    .show()
            }
        }
    }

    internal fun onFinishLoading() {
        // Shows the count from ApiHelper, then the rating popup if initSettings decided one is
        // due.
        subtitle.text = "${ApiHelper.dlCount()}+ downloads"
        if (shouldShowRate) {
            showReviewAlert()
        }
    }

    /**
     * Clears the flag and stores POPUP_TIME before showing, so a later initSettings needs a newer
     * apply and a five-minute gap; the menu's rate entry also goes through here.
     */
    private val showReviewAlert: () -> Unit = {
        shouldShowRate = false
        activity.getSharedPreferences(Application_Preferences, Context.MODE_PRIVATE).edit().putLong(POPUP_TIME, System.currentTimeMillis())
            .apply()
        AlertDialog.Builder(activity)
            .setTitle("Do you like this Theme?")
            .setMessage("If you think that this theme deserves a rating of 5 stars,\nPlease give us the time to rate this theme with your encouraging words,Thanks:)")
            .setPositiveButton(
                "Rate Now"
            ) { _, _ ->
                rateFromPopup()
            }
            .setNegativeButton("Later", null)
            .create()
            .show()
    }

    /**
     * Counting each Rate Now tap feeds the rateCount rule in initSettings, where more than 3 taps
     * make the wait grow with the count.
     */
    internal fun rateFromPopup() {
        val prefs =
            activity.getSharedPreferences(Application_Preferences, Context.MODE_PRIVATE)
        prefs.edit()
            .putLong(RATE_MILLIS, System.currentTimeMillis())
            .putInt(RATE_COUNT, prefs.getInt(RATE_COUNT, 0) + 1)
            .apply()
        activity.launchPlayStore(activity.packageName)
    }

    /**
     * These strings are SharedPreferences file and key names; renaming one loses the values
     * already stored under it.
     */
    companion object {
        const val Application_Preferences = "pref_1_local"
        const val RATE_MILLIS = "last rate yes time stamp"
        const val THEME_APPLY_MILLIS = "last applied time"
        const val POPUP_TIME = "last popup shown time"
        const val RATE_COUNT = "rate yes count"
    }
}
