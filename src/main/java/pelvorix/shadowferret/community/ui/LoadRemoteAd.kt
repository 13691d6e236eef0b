package pelvorix.shadowferret.community.ui

import android.util.Log
import android.webkit.WebView
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Downloads an ad HTML page and renders it in the given WebView.
 */
internal suspend fun loadRemoteAd(view: WebView) {
    try {
        val url = URL("https://adserver.example/myads/banner.php")
        val connection = url.openConnection() as HttpURLConnection
        connection.connectTimeout = 8000
        
        // Only a 200 response is read. Any other code leaves the WebView untouched, and connect or
        // read exceptions are caught and logged.
        if (connection.responseCode == 200) {
            val htmlData = connection.inputStream.bufferedReader().use { it.readText() }
            // The fetch runs on the caller's dispatcher, but WebView calls must happen on the main
            // thread.
            withContext(Dispatchers.Main) {
                // The base URL gives relative links in the HTML an origin to resolve against.
                view.loadDataWithBaseURL(
                    "https://adserver.example/",
                    htmlData,
                    "text/html",
                    "UTF-8",
                    null
                )
            }
        }
    } catch (e: Exception) {
        Log.e("MainScreen", "Ad Fetch failed: ${e.message}")
    }
}
