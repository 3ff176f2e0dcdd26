package com.alteria.nativecomponents

import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import java.util.regex.Pattern

/*
 * Web browser component.
 */
class JWebView
(private val mCObjectPointer: Long) : JNativeView()
{
    /*
     * Stores the hidden fields discovered in html form.
     */
    private val mHiddenFields = HashMap<String, String>()

    init {
        ld("webView constructor")
    }
    private var mWebView: WebView? = null

    override fun initialize()
    {
        mWebView = WebView (QmlApi.instance)

        val settings = mWebView?.settings
        if (settings != null) {
            settings.javaScriptEnabled = true
            settings.builtInZoomControls = true
            settings.loadWithOverviewMode = true
            settings.allowFileAccess = true
            settings.saveFormData = false
            settings.savePassword = false
        }
        mWebView?.addJavascriptInterface(JSInterface(), "AndroidInterface")
        mWebView?.webViewClient = MyWebViewClient()
        setView (mWebView)

        initialized = true
    }

    /*
     * Loads a url into the browser.
     */
    fun setUrl(url: String)
    {
        ld("setUrl(%s)", url)

        QmlApi.instance.runOnUiThread(Runnable {
            if (!initialized) {
                initialize ()
            }

            if (mWebView != null) {
                mWebView?.loadUrl(url)
            }
            ld("done setUrl")
        })
    }

    /*
     * Returns the data of a html element, assumed the input elements are of type hidden.
     */
    fun getElementValue(elementId: String): String
    {
        val value = mHiddenFields[elementId]
        return value ?: ""
    }

    fun showPlaceholder(defaultPlaceholderString: String)
    {
        var defaultPlaceholderString = defaultPlaceholderString
        if (defaultPlaceholderString.contains("<") || defaultPlaceholderString.contains(">")) {
            defaultPlaceholderString = "No preview"
        }

        val placeholder = "<html><body><div style=\"top: 30%; left: 50%; width: 200px; height: 10px; text-align: center; margin-left: -100px; position: absolute;\"><h3>" + defaultPlaceholderString + "</h3></div></body></html>"
        QmlApi.instance.runOnUiThread(Runnable {
            if (!initialized) {
                initialize ()
            }

            if (mWebView != null) {
                mWebView?.loadData(placeholder, "text/html", null)
            }
        })
    }

    fun clearCache()
    {
        ld("clearCache")
        QmlApi.instance.runOnUiThread(Runnable {
            if (!initialized) {
                return@Runnable
            }

            mWebView?.clearCache(true)

            val cookieManager = CookieManager.getInstance()
            cookieManager.removeAllCookies(null)

            ld("done clearCache")
        })
    }

    /*
     * Sets the content displayed by the browser.
     */
    fun setContent(data: String, mimeType: String)
    {
        ld("setContent")
        QmlApi.instance.runOnUiThread(Runnable {
            if (!initialized) {
                return@Runnable
            }

            mWebView?.loadDataWithBaseURL("file:///", data, mimeType, "UTF-8", null)
            ld("done setContent")
        })
    }

    fun destroy()
    {
        ld("destroy")
        QmlApi.instance.runOnUiThread(Runnable {
            if (!initialized) {
                return@Runnable
            }

            mWebView?.destroy()
            ld("done destroy")
        })
    }

    external fun loadFinished(cObjectPointer: Long, successful: Boolean)

    private inner class JSInterface
    {
        @JavascriptInterface
        fun getFields(html: String)
        {
            mHiddenFields.clear()

            val pattern = Pattern.compile("<([^=]+)=([^>]*)>", Pattern.CASE_INSENSITIVE)
            val matcher = pattern.matcher(html)

            while (matcher.find()) {
                val field = matcher.group(1)
                val value = matcher.group(2)
                ld("found: " + field + " > " + value)

                mHiddenFields.put(field ?: "unknown", value ?: "unknown")
            }

            loadFinished(mCObjectPointer, true)
        }
    }

    private inner class MyWebViewClient : WebViewClient()
    {
         override fun onPageFinished(view: WebView, url: String)
        {
            if (url == "about:blank") {
                mHiddenFields.clear()
                loadFinished(mCObjectPointer, false)
            }
            else {
                mWebView?.loadUrl("javascript:var result = '';var i;var elements = document.getElementsByTagName('input');for(i=0; i < elements.length; i++){var attr = elements[i].attributes;if(attr['type'].nodeValue == 'hidden'){result += '<'+attr['id'].nodeValue+'='+attr['value'].nodeValue+'>';}}window.AndroidInterface.getFields(result);")
            }
        }

        override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String)
        {
            ld("onReceivedError(..., %d, %s, %s)", errorCode, description, failingUrl)
            super.onReceivedError(view, errorCode, description, failingUrl)
        }

         override fun onScaleChanged(v: WebView, oldScale: Float, newScale: Float)
        {
        }
    }
}
