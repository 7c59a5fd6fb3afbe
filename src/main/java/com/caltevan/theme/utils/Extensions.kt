package com.caltevan.theme.utils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import com.caltevan.theme.model.Item
import org.json.JSONObject

/**
 * Reads one catalog theme entry; throws JSONException when a key is missing or of another type.
 */
fun JSONObject.toItem() = Item(
    getString("pack"),
    getString("name"),
    getString("cover"),
    getInt("dl"),
    getLong("timestamp")
)

/**
 * activeNetworkInfo is deprecated on newer API levels, so its warning is silenced here.
 */
@Suppress("DEPRECATION")
fun Context.netConnected(): Boolean {
    val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // With no active network the info is null, and null never equals true, so offline gives false.
    return manager.activeNetworkInfo?.isConnected == true
}

/**
 * A package counts as present only when getPackageInfo finds it; flags 0 asks for no extra
 * details.
 */
fun Context.packageAvailable(pack: String) = try {
    packageManager.getPackageInfo(pack, 0)
    true
} catch (e: PackageManager.NameNotFoundException) {
    false
}

/**
 * Opens the store app's page of the package, or its web page where no store app is installed.
 */
fun Context.launchPlayStore(pack: String) {
    try {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$pack")))
    } catch (e: ActivityNotFoundException) {
        startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$pack"))
        )
    }
}
