package com.alteria.nativecomponents

import android.Manifest
import android.app.Dialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.SystemClock
import android.util.DisplayMetrics
import android.util.Log
import android.view.MotionEvent
import android.view.Window
import android.view.WindowManager
import android.widget.Toast

import androidx.annotation.Keep
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.io.PrintWriter
import java.io.StringWriter

import kotlin.jvm.JvmStatic

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import org.qtproject.qt.android.bindings.QtActivity

@Keep
class QmlApi : QtActivity(),
                ActivityCompat.OnRequestPermissionsResultCallback,
                CoroutineScope by MainScope() {
  private val pendingIntents = mutableMapOf<Int, (Int, Intent?) -> Unit>()
  private val pendingPermissionHandlers = mutableMapOf<Int, Pair<()->Unit, ()->Unit>>()

  init {
    instance = this
    instanceInitialized = true
  }

  private val settings: SharedPreferences
    get() = instance.getSharedPreferences("QmlApi", Context.MODE_PRIVATE)

  private fun setOrientation(forceAllowRotation: Boolean = false) {
    requestedOrientation =
      when {
        forceAllowRotation -> ActivityInfo.SCREEN_ORIENTATION_SENSOR
        isTablet -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        else -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
      }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY)
    super.onCreate(savedInstanceState)
    ld("onCreate")

    // On newer apis use ViewCompat to read the insets and report them to qt
    if (apiLevel < Build.VERSION_CODES.R) {
      window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    } else {
      ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { v, insets ->
        val statusBars = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
        val navigationBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
        val dm: DisplayMetrics = instance.resources.displayMetrics

        statusBarHeight = (statusBars / dm.density).toInt()
        navigationBarHeight = (navigationBars / dm.density).toInt()

        try {
          statusBarChanged(statusBarHeight)
          navigationBarChanged(navigationBarHeight)
        } catch (e : java.lang.UnsatisfiedLinkError) {
        }

        ViewCompat.onApplyWindowInsets(v, insets)
      }
    }

    setOrientation(false)

    if (!settings.getBoolean("AllowScreenshots", true)) {
      window.setFlags(
        WindowManager.LayoutParams.FLAG_SECURE,
        WindowManager.LayoutParams.FLAG_SECURE
      )
    }

    ld("Screenshots are %s", if (window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE == 0) "Enabled" else "Disabled")

    if (savedInstanceState == null) {
      ld("Showing splash screen")
      val splashScreenLayout = appMetadata().getInt("com.alteria.nativecomponents.splash_screen")
      val window_animation = appMetadata().getInt("com.alteria.nativecomponents.no_window_animations")
      val paint_badge = appMetadata().getInt("com.alteria.nativecomponents.loading_screen_badge")

      mSplashScreen = Dialog(this, android.R.style.Theme_Light_NoTitleBar)
      val splash = mSplashScreen!!
      splash.setContentView(splashScreenLayout)
      splash.setCancelable(false)

      splash.window?.setWindowAnimations(window_animation)

      if (!settings.getBoolean("AllowScreenshots", true))
        splash.window?.setFlags(
          WindowManager.LayoutParams.FLAG_SECURE,
          WindowManager.LayoutParams.FLAG_SECURE
        )

      splash.show()

      copyTeamDriveLogs()

      // Create channel used for filewatcher updates
      if (apiLevel >= Build.VERSION_CODES.O) {
        val channel = NotificationChannel(
          JFileWatcher.CHANNEL_ID,
          "File monitoring",
          NotificationManager.IMPORTANCE_DEFAULT
        )
        val manager: NotificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(channel)
        if (apiLevel >= Build.VERSION_CODES.TIRAMISU) {
          instance.runWithPermission(QmlApi.PERMISSIONS_REQUEST_POST_NOTIFICATIONS, arrayOf(Manifest.permission.POST_NOTIFICATIONS), {})
        }
      }
    }
  }

  override fun onResume() {
    super.onResume()
    ld("onResume")
    JAppStateObserver.signalAppInBackground(false)

    JFileWatcher.syncAndClose()
  }

  override fun onPause() {
    ld("onPause")
    JAppStateObserver.signalAppInBackground(true)
    super.onPause()
  }

  override fun onDestroy() {
    JFileWatcher.syncAndClose()

    ld("onDestroy")
    super.onDestroy()
    cancel() // cancel all coroutines started with launch()
  }

  override fun onNewIntent(intent: Intent) {
    ld("New intent: %s", intent.action ?: "unknown action")
    // Must store the new intent
    setIntent(intent)
    try {
      JAppStateObserver.signalNetworkStateChange()
    } catch (e: UnsatisfiedLinkError) {
      return
    }
    handleIntent()
  }

  override fun getExternalCacheDir(): File? {
    return super.getExternalCacheDir() ?: run {
      Log.w(this::class.java.simpleName,"unable to get external cache dir location")
      File(Environment.getExternalStorageDirectory(), "/Android/data/$packageName/cache")
    }
  }

  @Suppress("DEPRECATION")
  fun appMetadata(): Bundle {
    return try {
      packageManager
        .getActivityInfo(componentName, PackageManager.GET_META_DATA)
        .metaData
    } catch (e: PackageManager.NameNotFoundException) {
      e.printStackTrace()
      Bundle.EMPTY
    }
  }

  fun startIntent(requestCode: Int, intent: Intent, handler : (Int, Intent?) -> Unit) {
    ld("startIntent")
    pendingIntents[requestCode] = handler
    startActivityForResult(intent, requestCode)
  }

  override fun onActivityResult(requestCode: Int, returnCode: Int, data: Intent?) {
    ld("onActivityResult")
    val handler = pendingIntents[requestCode]
    if (handler != null) {
      handler(returnCode, data)
      pendingIntents.remove(requestCode)
    } else {
      super.onActivityResult(requestCode, returnCode, data)
    }
  }

  fun hasPermission(permissions: Array<String>): Boolean {
    for (permission in permissions)
      if (ContextCompat.checkSelfPermission(instance, permission) != PackageManager.PERMISSION_GRANTED)
        return false

    return true
  }

  fun runWithPermission(requestCode: Int, permissions: Array<String>, grantedHandler: () -> Unit, deniedHandler: () -> Unit = {}) {
    pendingPermissionHandlers[requestCode] = Pair(grantedHandler, deniedHandler)
    ActivityCompat.requestPermissions(instance, permissions, requestCode)
  }

  override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<String>,
    grantResults: IntArray
  ) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    val handler = pendingPermissionHandlers[requestCode]
    if (handler != null && grantResults.isNotEmpty()) {
      if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        handler.first()
      } else {
        handler.second()
      }
    }
  }

  private fun deleteDir(dir: File?): Boolean {
    if (dir == null)
      return true

    if (dir.isDirectory) {
      val children = dir.list()
      if (children != null) {
        for (child in children) {
          val success = deleteDir(File(dir, child))
          if (!success) {
            return false
          }
        }
      }
    }
    return dir.delete()
  }

  /***
   * Deletes all folder contents, but not the folder itself
   */
  fun clearFolderContents(folder: File?) {
    if (folder != null && folder.exists() && folder.isDirectory) {
      for (child in folder.list() ?: arrayOf()) {
        deleteDir(File(folder, child))
        ld("File %s DELETED", child)
      }
    }
  }

  private fun sendTouchEvent(x: Int, y: Int, action: Int) {
    val ret = dispatchTouchEvent(
      MotionEvent.obtain(
        SystemClock.uptimeMillis(),
        SystemClock.uptimeMillis(),
        action,
        x.toFloat(),
        y.toFloat(),
        0
      )
    )

    ld("Touch event at (%d,%d) %s consumed", x, y, if (ret) "was" else "was not")
  }

  @Suppress("DEPRECATION")
  fun getFileUrisFromIntent(intent: Intent): ArrayList<Uri> {
    var uris = ArrayList<Uri>()
    val data = intent.data
    if (data != null) {
      uris.add(data)
      ld("Got uri from getData")
    } else if (apiLevel >= Build.VERSION_CODES.JELLY_BEAN && intent.clipData != null) {
      val clipData = intent.clipData
      if (clipData != null) {
        for (i in 0 until clipData.itemCount) {
          if (clipData.getItemAt(i).uri != null) {
            uris.add(clipData.getItemAt(i).uri)
          } else {
            le("Got a null URI from clipdata")
          }
        }
      }
      ld("Got uris from getClipData")
    } else if (intent.hasExtra(Intent.EXTRA_STREAM)) {
      val streamUri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
      if (streamUri != null) {
        ld("Got uri from EXTRA_STREAM")
        uris.add(streamUri)
      } else {
        uris = intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM) ?: ArrayList()
        if (uris.isNotEmpty()) {
          ld("Got uris from EXTRA_STREAM")
        } else {
          le("Unable to get uri from EXTRA_STREAM")
        }
      }
    }
    return uris
  }

  private fun copyTeamDriveLogs() {
    if (!DEBUG_MODE)
      return;

    val internalLogsDir = File(filesDir, "logs")
    val exportLogsDir = File(externalCacheDir, "logs")

    if (!internalLogsDir.exists())
      return

    if (!exportLogsDir.exists()) {
      if (!exportLogsDir.mkdir()) {
        le("Unable to create a folder for the logs in the ext. cache dir")
      }
    }

    internalLogsDir.listFiles()?.forEach {
      if (it.name.endsWith(".log")) {
        try {
          JFileExporter.copyFile(it, File(exportLogsDir, it.name))
        } catch (e: IOException) {
          le("Unable to copy %s to external cache dir", it.name)
          e.printStackTrace()
        }
      }
    }
  }

  object Translated {
    var PREPARING_UPLOAD : String? = null
  }

  companion object {
    @JvmStatic
    lateinit var instance: QmlApi
    private var instanceInitialized : Boolean = false
    var DEBUG_MODE : Boolean = false

    @JvmStatic
    var statusBarHeight : Int = 0
    @JvmStatic
    var navigationBarHeight : Int = 0

    const val PERMISSIONS_REQUEST_MEDIA_PICKER = 0
    const val PERMISSIONS_REQUEST_FILE_EXPORTER = 1
    const val PERMISSIONS_REQUEST_POST_NOTIFICATIONS = 2

    @Suppress("unused")
    @JvmStatic
    fun hasInstance(): Boolean {
      return instanceInitialized
    }

    @Suppress("unused")
    fun setAllowScreenshots(allowed: Boolean): Boolean {
      if (apiLevel >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        val flags = instance.windowManager.defaultDisplay.flags
        if (flags and WindowManager.LayoutParams.FLAG_SECURE == 0) {
          le("FLAG_SECURE may not be supported on this device")
        }
      }

      if ((apiLevel == Build.VERSION_CODES.GINGERBREAD || apiLevel == Build.VERSION_CODES.GINGERBREAD_MR1) && !allowed) {
        le("FLAG_SECURE is not supported!")
        return false
      }

      instance.settings.edit().putBoolean("AllowScreenshots", allowed).apply()

      instance.runOnUiThread {
        if (!allowed)
          instance.window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
          )
        else
          instance.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)

        ld("%s screenshots", if (allowed) "Enabled" else "Disabled")
      }

      return true;
    }

    val allowScreenshots : Boolean
      get() = instance.settings.getBoolean("AllowScreenshots", true)

    var useDeprecatedFileUri
      get() = instance.settings.getBoolean("UseDeprecatedFileUri", false)
      @Suppress("unused")
      set(use) = instance.settings.edit().putBoolean("UseDeprecatedFileUri", use).apply()

    val apiLevel: Int
      get() = Build.VERSION.SDK_INT

    val cacheDirPath: String
      get() = instance.cacheDir.absolutePath

    val documentsPath : String
      get() {
        // DCIM is images, Music is audio
        var target: String = Environment.DIRECTORY_DOWNLOADS

        // Environment.DIRECTORY_DOCUMENTS was introduced in version KITKAT
        if (apiLevel >= Build.VERSION_CODES.KITKAT)
          try {
            target = Environment::class.java.getField("DIRECTORY_DOCUMENTS").get(null) as String
          } catch (e: Exception) {
           le("No Environment.DIRECTORY_DOCUMENTS field found")
           e.printStackTrace()
          }

        return Environment.getExternalStoragePublicDirectory(target).absolutePath
      }

    private fun getLogTag(): String {
      val ste : StackTraceElement = Thread.currentThread().stackTrace[4]
      return ste.fileName + ":" + ste.lineNumber
    }

    fun ld(msg: String, vararg args: Any?) {
      if (DEBUG_MODE) {
        Log.d(getLogTag(), String.format(msg, *args))
      }
      JAppStateObserver.log(0,  "${getLogTag()} ${String.format(msg, *args)}")
    }

    fun le(msg: String, vararg args: Any?) {
      Log.e(getLogTag(), String.format(msg, *args))
      JAppStateObserver.log(1,  "${getLogTag()} ${String.format(msg, *args)}")
    }

    fun handleIntent() {
      ld("handleIntent");
      val fullDataString = instance.intent.dataString;
      if (instance.intent.action != null &&
          instance.intent.action == Intent.ACTION_VIEW &&
          fullDataString != null) {
        JAppStateObserver.openFileReference(fullDataString)
        return;
      }

      val intent = instance.intent

      @Suppress("NAME_SHADOWING")
      fun getFiles(vararg intents: Intent): List<String> {
        var intent = intents[0]
        val extras = intent.extras
        var type = intent.type

        if (extras == null) {
          return listOf()
        } else if (type == null)
          type = ""
        var fileUris = instance.getFileUrisFromIntent(intent)
        val fileAsPlainText = extras.getString(Intent.EXTRA_TEXT)
        if (fileUris.isEmpty() && type == "text/plain" && fileAsPlainText != null) {
          try {
            var fileName = extras.getString(Intent.EXTRA_SUBJECT)
            fileName = "Url" + (if (fileName == null) "" else ": $fileName")
            val tempFile = File("$cacheDirPath${File.separator}PendingUploads${File.separator}$fileName.txt")
            val uploadDir = File(cacheDirPath, "PendingUploads")
            if (tempFile.canonicalFile.parentFile != uploadDir.canonicalFile)
              throw IOException("Invalid file name '$fileName.txt'")
            val parent = tempFile.parentFile
            parent?.mkdir()
            val bw = BufferedWriter(FileWriter(tempFile))
            bw.write(fileAsPlainText)
            bw.close()
            fileUris.add(Uri.fromFile(tempFile))
          } catch (e: IOException) {
            le("Plain-text upload failed, unable to create temporary file ('%s')", e.message ?: "unknown error")
            e.printStackTrace()
          }
        }

        if (fileUris.isEmpty()) {
          if (intent.action != null && intent.action != Intent.ACTION_MAIN) {
            le("Unable to handle 'send' intent -\ntype: %s\nintent: %s\narguments: %s", type, intent.toString(), extras.toString())
          }
          return listOf()
        }

        instance.runOnUiThread {
          Toast.makeText(
            instance,
            Translated.PREPARING_UPLOAD,
            Toast.LENGTH_SHORT
          ).show()
        }
        var paths = mutableListOf<String>()
        for ((i, u) in fileUris.withIndex()) {
          val uw = UriWrapper(instance, u)
          val path = uw.getFilePath()
          if (path != null) {
            ld("Converted uri %s to path %s", uw.uri().toString(), path)
            paths.add(path)
          } else {
            ld(
                "Unable to get path from uri %s, creating a local copy for upload instead",
                uw.uri().toString())
            try {
              paths.add(uw.writeStreamToFolder(File(cacheDirPath, "PendingUploads"), i))
            } catch (e: Exception) {
              e.printStackTrace()
            }
          }
        }

        return paths;
      }

      fun onPostExecute(files: List<String>) {
        if (files.isEmpty()) {
          // No files to upload
          try {
            var tmpFilesFolderField = instance.classLoader.loadClass("com.alteria.secureoffice.SecureEditor")
                                .getField("TMP_FILES_FOLDER")
            instance.clearFolderContents(File(instance.filesDir, tmpFilesFolderField.get(null) as String))
          } catch (e: ClassNotFoundException) {
            // SecureEditor is not part of this build
          } catch (e: Exception) {
            le(e.message ?: "unknown error")
            e.printStackTrace()
          }
          instance.clearFolderContents(File(instance.filesDir, "openFiles"))
          instance.clearFolderContents(File(cacheDirPath, "PendingUploads"))
        } else if (files.size == 1) {
          // A single file is uploaded as a file version
          JFileExporter.uploadFileVersion(files[0])
        } else {
          JFileExporter.uploadFiles(files.toTypedArray())
        }
      }

      onPostExecute(getFiles(intent))
    }

    fun hideSplashScreen() {
      instance.launch {
        instance.mSplashScreen?.dismiss()
        instance.mSplashScreen = null
      }
    }

    fun sendTouchEvent(x: Int, y: Int) {
      instance.sendTouchEvent(x, y, MotionEvent.ACTION_DOWN)
      instance.sendTouchEvent(x, y, MotionEvent.ACTION_UP)
    }

    fun hide() {
      ld("calling moveTaskToBack()")
      instance.moveTaskToBack(true)
    }

    val fileProviderAuthority: String
      get() {
        return "${instance.packageName}.provider"
      }

    fun getExceptionString(exception: Throwable): String {
      val sw = StringWriter()
      exception.printStackTrace(PrintWriter(sw))
      return sw.toString()
    }

    val isTablet: Boolean
      get() = instance.resources.getInteger(instance.appMetadata().getInt("com.alteria.nativecomponents.screentype")) >= 2

    val isCellularDevice: Boolean
      @Suppress("DEPRECATION")
      get() {
        val cm = instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
        return activeNetwork != null;
      }

    fun hasSDCardPaths() : Boolean = getSDCardPaths().isNotEmpty()

    fun getSDCardPaths(): Array<String> {
      val allMedia = mutableListOf<String>()
      for (f in instance.getExternalFilesDirs(null))
        try {
          //check for external SD Card
          if (!Environment.isExternalStorageEmulated(f)) {
            allMedia.add(f.path)
          }
        } catch (e: Exception) {
          e.printStackTrace()
        }

      return allMedia.toTypedArray()
    }

    private fun setOrientation(forceAllowRotation: Boolean) {
      instance.setOrientation(forceAllowRotation)
    }

    external fun navigationBarChanged(height: Int) : Unit

    external fun statusBarChanged(height: Int) : Unit
  }

  @JvmField
  internal var mSplashScreen: Dialog? = null
}

fun Int.toBoolean(): Boolean {
    return this != 0
}
