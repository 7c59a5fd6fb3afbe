package com.caltevan.owl.love

import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.caltevan.theme.R
import com.caltevan.theme.api.ApiHelper
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.Job
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Serves stubs/catalog, the catalog server's replacement, as static files on 127.0.0.1, points
 * the app at it, and drives the app as its user does.
 */
object TestApp {
    const val CATALOG = "http://127.0.0.1:8765/bamboo.json"

    private val server by lazy {
        HttpServer.create(InetSocketAddress("127.0.0.1", 8765), 0).apply {
            createContext("/") { exchange ->
                val file = File("stubs/catalog" + exchange.requestURI.path)
                if (file.isFile) {
                    exchange.sendResponseHeaders(200, file.length())
                    exchange.responseBody.use { it.write(file.readBytes()) }
                } else {
                    exchange.sendResponseHeaders(404, -1)
                }
                exchange.close()
            }
            start()
        }
    }

    fun serve() {
        server
        ApiHelper.CATALOG_URL = CATALOG
    }

    /** The catalog load that ApiHelper.call started last. */
    val loading: Job?
        get() = ApiHelper::class.java.getDeclaredField("apiJob").run {
            isAccessible = true
            get(null) as Job?
        }

    /** Runs the main looper until done() holds, for ten seconds at most. */
    fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun finishLoading() = idleUntil { loading?.isCompleted == true }

    fun start(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { finishLoading() }

    /** The grid's row at that adapter position, scrolled into view. */
    fun MainActivity.row(position: Int): View {
        val list = findViewById<RecyclerView>(R.id.recyclerview)
        list.scrollToPosition(position)
        idleUntil { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }
}
