package com.alteria.nativecomponents

import kotlinx.coroutines.delay

internal suspend fun hideSplashScreen() {
    delay(1000)
    if (QmlApi.getInstance().mSplashScreen != null) {
        QmlApi.ld("Hiding splash screen")
        QmlApi.getInstance().mSplashScreen?.dismiss()
    }
}
