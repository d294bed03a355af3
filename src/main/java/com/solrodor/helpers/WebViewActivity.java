/*
 * A web view with JavaScript and DOM storage turned on loads the content page, and its client
 * checks each navigation the page starts. The first navigation whose URL begins with the success
 * prefix is kept out of the view and fetched on a separate thread. The outcome of that fetch is
 * then set as the activity's result on the main thread, and the activity closes.
 */
package com.solrodor.helpers;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solrodor.walkingchallenge.app.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Shows the page of the "ContentUrl" extra under the "Title" extra. Once the page leads to the
 * "SuccessUrl" extra (with any query the server adds), that page is fetched, so the server learns
 * of it, and the activity finishes with RESULT_OK.
 */
public class WebViewActivity extends AppCompatActivity {

    private static final String TAG = WebViewActivity.class.getSimpleName();

    /**
     * Read from the intent in onCreate; when it is null, no navigation matches and the activity
     * stays open until the user leaves it.
     */
    private String successUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        setTitle(getIntent().getStringExtra("Title"));
        successUrl = getIntent().getStringExtra("SuccessUrl");

        WebView webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A plain prefix test, so a URL that adds a query or a longer path to the success
                // URL still matches. Returning true keeps the view from loading that page itself.
                if (successUrl != null && url.startsWith(successUrl)) {
                    reachSuccessUrl(url);
                    return true;
                }
                return false;
            }
        });
        webView.loadUrl(getIntent().getStringExtra("ContentUrl"));
    }

    /**
     * The request runs on its own thread because Android forbids network access on the main
     * thread. The response is read through and discarded, and only its status decides the result.
     */
    private void reachSuccessUrl(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean reached = false;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    try (InputStream in = connection.getInputStream()) {
                        byte[] buffer = new byte[4096];
                        while (in.read(buffer) != -1) {
                            // the page's content is not needed
                        }
                        // Any status from 200 to 399 counts as reached. For a status of 400 or
                        // more, getInputStream throws, which also leaves reached false.
                        reached = connection.getResponseCode() < 400;
                    } finally {
                        connection.disconnect();
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Success page could not be loaded: " + url, e);
                }
                // The inner Runnable can only capture a final local, so the outcome is copied
                // here.
                final boolean ok = reached;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // RESULT_CANCELED when the fetch threw or failed; the activity finishes
                        // either way.
                        setResult(ok ? RESULT_OK : RESULT_CANCELED);
                        finish();
                    }
                });
            }
        }, "web-view-success").start();
    }
}
