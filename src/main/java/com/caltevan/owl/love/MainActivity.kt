/*
 * Single screen that shows a splash ad on creation, then lets AppUIHelper build the layout; it
 * stops the helper on destroy and passes back presses and menu taps to it.
 */
package com.caltevan.owl.love

import android.app.Activity
import android.os.Bundle
import android.view.View
import com.caltevan.theme.AppUIHelper
import com.startapp.sdk.ads.splash.SplashConfig
import com.startapp.sdk.adsbase.StartAppAd
import kotlin.random.Random

class MainActivity : Activity() {
    private val uiHelper: AppUIHelper by lazy {
        AppUIHelper(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StartAppAd.showSplash(
            this,
            savedInstanceState,
            SplashConfig.getDefaultSplashConfig().setTheme(SplashConfig.Theme.GLOOMY)
        )
        uiHelper.startRendering()
    }

    override fun onDestroy() {
        uiHelper.stopRendering()
        super.onDestroy()
    }

    override fun onBackPressed() {
        if (uiHelper.handleBack()) {
            // Only when the helper closed an overlay: nextInt(4) yields 0 to 3, so an ad shows
            // about one time in four.
            if (Random.nextInt(4) == 2) {
                StartAppAd.showAd(this)
            }
            return
        }
        super.onBackPressed()
    }

    fun onMenuTap(v: View) {
        uiHelper.openMenu(v)
    }
}
