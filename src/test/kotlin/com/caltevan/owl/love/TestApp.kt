/*
 * Shared driver for the Robolectric tests. A lazily started HTTP server serves files under
 * stubs/catalog on a fixed loopback port. Helpers start MainActivity, wait on the main looper and
 * the catalog load, read the grid and dialogs, and fake installed packages and a lost network.
 * Being an object, its server lives for the whole test JVM and is shared by every test class.
 */
package com.caltevan.owl.love

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.caltevan.theme.AppUIHelper
import com.caltevan.theme.R
import com.caltevan.theme.api.ApiHelper
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.Job
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Serves stubs/catalog, the catalog server's replacement, as static files on 127.0.0.1, points
 * the app at it, and drives the app as its user does.
 */
object TestApp {
    const val CATALOG = "http://127.0.0.1:8765/bamboo.json"

    /**
     * Lazy, so the port is bound once per JVM; a second create on the same port would fail to
     * bind.
     */
    private val server by lazy {
        HttpServer.create(InetSocketAddress("127.0.0.1", 8765), 0).apply {
            createContext("/") { exchange ->
                val file = File("stubs/catalog" + exchange.requestURI.path)
                if (file.isFile) {
                    exchange.sendResponseHeaders(200, file.length())
                    exchange.responseBody.use { it.write(file.readBytes()) }
                } else {
                    // A length of -1 sends the 404 with no body.
                    exchange.sendResponseHeaders(404, -1)
                }
                exchange.close()
            }
            start()
        }
    }

    fun serve() {
        // Reading the property starts the server on first use.
        server
        ApiHelper.CATALOG_URL = CATALOG
    }

    /** The catalog load that ApiHelper.call started last. */
    val loading: Job?
        get() = ApiHelper::class.java.getDeclaredField("apiJob").run {
            // apiJob is a private static field of ApiHelper, hence reflection and get(null) with
            // no instance.
            isAccessible = true
            get(null) as Job?
        }

    /** Runs the main looper until done() holds, for ten seconds at most. */
    fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // Ends after ten seconds without failing; the caller's next assertion reports the timeout.
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            // The pause lets work on other threads, such as HTTP requests to this server, progress
            // in real time.
            Thread.sleep(10)
        }
        // One last pass runs tasks posted after done() turned true.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * If no load was started, loading is null and this waits the full ten seconds.
     */
    fun finishLoading() = idleUntil { loading?.isCompleted == true }

    fun start(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { finishLoading() }

    /** The grid's row at that adapter position, scrolled into view. */
    fun MainActivity.row(position: Int): View {
        val list = findViewById<RecyclerView>(R.id.recyclerview)
        list.scrollToPosition(position)
        // The !! below fails if the row is still unbound after ten seconds.
        idleUntil { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** The names that the grid shows, in order. */
    fun MainActivity.names(): List<String> {
        val count = findViewById<RecyclerView>(R.id.recyclerview).adapter!!.itemCount
        // Position 0 is the header; rows without a tv_label view, such as the empty row, are
        // dropped.
        return (1 until count).mapNotNull { row(it).findViewById<TextView>(R.id.tv_label)?.text?.toString() }
    }

    val app: Context get() = RuntimeEnvironment.getApplication()

    val prefs get() = app.getSharedPreferences(AppUIHelper.Application_Preferences, Context.MODE_PRIVATE)

    /**
     * Only the package name is registered, which is enough for the getPackageInfo check in
     * packageAvailable.
     */
    fun install(pack: String) = shadowOf(app.packageManager).installPackage(PackageInfo().also { it.packageName = pack })

    /**
     * No active network makes netConnected return false.
     */
    fun offline() = shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)

    val dialog: AlertDialog? get() = ShadowAlertDialog.getLatestAlertDialog()

    fun AlertDialog.tap(button: Int) {
        getButton(button).performClick()
        // Runs the click's posted work, such as dismissal and prefs writes, before the caller
        // checks.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Pops the next started intent; when none was started, the null fails the non-null return
     * type.
     */
    fun MainActivity.started(): Intent = shadowOf(this).nextStartedActivity
}
