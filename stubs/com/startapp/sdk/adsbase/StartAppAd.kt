// Stand-in for the StartApp ads SDK (an ad service that no reachable registry serves): it shows
// no ad and only logs what the app asked for, so that MainActivity and AppUIHelper run as written.
package com.startapp.sdk.adsbase

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.Log
import com.startapp.sdk.ads.splash.SplashConfig

object StartAppSDK {
    fun init(context: Context, appId: String, returnAds: Boolean) {
        Log.i("StartAppSDK", "init $appId (returnAds=$returnAds): stand-in, no ads")
    }
}

object StartAppAd {
    fun showSplash(activity: Activity, savedInstanceState: Bundle?, splashConfig: SplashConfig) {
        Log.i("StartAppAd", "splash asked: stand-in, none shown")
    }

    fun showAd(context: Context) {
        Log.i("StartAppAd", "interstitial asked: stand-in, none shown")
    }
}
