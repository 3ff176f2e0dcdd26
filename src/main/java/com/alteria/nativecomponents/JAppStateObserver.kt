package com.alteria.nativecomponents

/** Tells the Qt app about the app's state; implemented by the app's C++ code. */
object JAppStateObserver {
    external fun signalAppInBackground(inBackground: Boolean)

    external fun signalNetworkStateChange()

    external fun log(level: Int, message: String)

    external fun openFileReference(reference: String)
}
