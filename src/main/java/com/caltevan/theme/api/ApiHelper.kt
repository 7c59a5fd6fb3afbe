/*
 * Fetches a JSON theme catalog off the main thread, caches it, and turns it into a list of items
 * for a ListAdapter. call launches an IO coroutine that runs loadThemes and passes the result to
 * adapter.submitItems on the main thread, and destroy cancels that job. loadThemes downloads the
 * catalog when connected and otherwise falls back to the cached copy, then reads the launcher
 * fields and the themes array. As a side effect it updates downloadCount and the LAUNCHER fields,
 * which are shared state.
 */
package com.caltevan.theme.api

import android.content.Context
import android.util.Base64
import com.caltevan.theme.adapter.ListAdapter
import com.caltevan.theme.model.Item
import com.caltevan.theme.utils.netConnected
import com.caltevan.theme.utils.packageAvailable
import com.caltevan.theme.utils.toItem
import java.io.File
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

object ApiHelper {

    var LAUNCHER_PACKAGE = ""

    var LAUNCHER_CLASSNAME = ""

    var CATALOG_URL = "http://203.0.113.10/catalog/bamboo.json"

    /**
     * Keeps this default until a catalog entry whose pack equals this app's package name
     * overwrites it in loadThemes.
     */
    private var downloadCount = 500

    private var apiJob: Job? = null

    fun dlCount(): Int = downloadCount

    fun destroy() {
        apiJob?.cancel()
    }

    fun call(adapter: ListAdapter) {
        // Each call replaces apiJob, so destroy cancels only the most recent launch.
        apiJob = CoroutineScope(Dispatchers.IO).launch {
            val list = loadThemes(adapter.helper.activity)
            withContext(Dispatchers.Main) {
                adapter.submitItems(list)
            }
        }
    }

    private fun loadThemes(context: Context): List<Item> {

        var jsonTxt = ""

        if (context.netConnected())
            try {
                jsonTxt = URL(CATALOG_URL).readText(Charsets.UTF_8)
            } catch (t: Exception) {
            }


        try {
            // If there is problem in downloading the json
            // load from the stored location
            val storedFile = File(context.cacheDir, "bamboo")
            // A successful download refreshes the cache file. An empty result, whether offline or
            // failed, reads the cached text instead. If there is no cached file, the text stays
            // empty and an empty list is returned.
            jsonTxt = when {
                jsonTxt.isEmpty() -> {
                    if (storedFile.exists()) storedFile.readText() else ""
                }
                else -> {
                    storedFile.writeText(jsonTxt)
                    jsonTxt
                }
            }
        } catch (t: Exception) {
        }

        val list = ArrayList<Item>()

        if (jsonTxt.isEmpty()) return list


        try {
            val obj = JSONObject(jsonTxt)
            // The "info" field holds Base64-encoded JSON. If it or either key is missing, the
            // exception is swallowed and the launcher fields keep their earlier values, but the
            // themes are still parsed.
            val info = Base64.decode(obj.getString("info"), Base64.DEFAULT).toString(Charsets.UTF_8)
            LAUNCHER_PACKAGE = JSONObject(info).getString("cmp")
            LAUNCHER_CLASSNAME = JSONObject(info).getString("cmc")

        } catch (e: Exception) {

        }

        try {
            val mainObj = JSONObject(jsonTxt)
            val jsonArray = mainObj.optJSONArray("themes")
            val length = jsonArray?.length() ?: 0
            for (i in 0 until length) {
                // A malformed entry is skipped without stopping the loop.
                try {
                    val jsonObject = jsonArray!!.getJSONObject(i)
                    val item = jsonObject.toItem()
                    when {
                        // this app's own entry only supplies the download count
                        item.pack == context.packageName -> downloadCount = item.dl
                        // already installed themes are not listed
                        context.packageAvailable(item.pack) -> {
                        }
                        else -> list.add(item)
                    }
                } catch (e: JSONException) {
                }
            }

            // Orders newest first by timestamp.
            if (list.size > 1)
                list.sortByDescending { it.timestamp }

        } catch (t: Exception) {

        }
        return list
    }
}
