/*
 * Watches a WebView that shows remote ad HTML. It logs when a page finishes loading or hits an
 * error. Both the request-based and the string-based URL overrides feed one handler, which sends
 * http and https links to an external ACTION_VIEW activity.
 */
package pelvorix.shadowferret.community.ui

import android.content.Intent
import android.net.Uri
import android.util.Log
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

internal class AdWebViewClient : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        Log.i("MainScreen", "=== REMOTE AD RENDER OK ===")
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        Log.e("MainScreen", "=== REMOTE AD ERROR === ${error?.description}")
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // A missing request or URL returns false, so the WebView loads it itself.
        val url = request?.url?.toString() ?: return false
        return handleAdClick(view, url)
    }

    @Suppress("DEPRECATION")
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        // A null url becomes an empty string, which matches neither prefix and so returns false.
        return handleAdClick(view, url ?: "")
    }

    // Opens http(s) links outside the WebView; other schemes are left to the WebView.
    private fun handleAdClick(view: WebView?, url: String): Boolean {
        return if (url.startsWith("http://") || url.startsWith("https://")) {
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                view?.context?.startActivity(intent)
                Log.i("MainScreen", "=== AD CLICK INTERCEPTED === Opening: $url")
            } catch (e: Exception) {
                Log.e("MainScreen", "Failed to open ad URL: $url", e)
            }
            // True is returned even when startActivity throws, so an http(s) link is never loaded
            // inside the WebView.
            true
        } else {
            false
        }
    }
}
