package com.alteria.nativecomponents

import kotlinx.coroutines.delay

internal suspend fun hideSplashScreen() {
    delay(1000)
    if (QmlApi.instance.mSplashScreen != null) {
        QmlApi.ld("Hiding splash screen")
        QmlApi.instance.mSplashScreen?.dismiss()
    }
}
