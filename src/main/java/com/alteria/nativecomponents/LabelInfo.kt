package com.alteria.nativecomponents

object LabelInfo {

    const val appdataFolderUnix = ".teamdrive"
    const val userSettingsFileName = "teamdrive.settings"

    const val spacesReplacement = "Spaces"
    const val productFullShortName = "Syncora"
}
