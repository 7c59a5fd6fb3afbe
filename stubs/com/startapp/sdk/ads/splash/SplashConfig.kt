// Stand-in for the StartApp ads SDK's splash settings (an ad service that no reachable registry
// serves): the stand-in draws no splash, so the chosen theme is not kept.
package com.startapp.sdk.ads.splash

class SplashConfig private constructor() {
    enum class Theme { GLOOMY }

    fun setTheme(theme: Theme) = this

    companion object {
        fun getDefaultSplashConfig() = SplashConfig()
    }
}
