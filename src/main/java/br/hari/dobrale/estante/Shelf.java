/*
 * The launcher: shows the stored UI bundle, checks for an update, and answers the page's file input
 * with a camera photo taken into a CameraFile URI.
 */
package br.hari.dobrale.estante;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.File;

/**
 * Holds one WebView whose requests are answered from release, and at most one pending file-input
 * callback at a time.
 */
public final class Shelf extends Activity {
    /**
     * The intercept looks up each URL by its last path segment only, so this page is the release's
     * "index.html" entry.
     */
    static final String PAGE = "https://appassets.androidplatform.net/index.html", TAG = "Shelf";
    static final int PHOTO = 1;
    /**
     * Volatile because the intercept reads it on a WebView worker thread while the update replaces
     * it on the UI thread; null if no valid bundle is stored.
     */
    volatile Release release;
    WebView web;
    /**
     * Set together with photo when the page opens a file input, and cleared once answered.
     */
    ValueCallback<Uri[]> chooser;
    Uri photo;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        File f = new File(getFilesDir(), "ui.bundle");
        release = Release.local(f);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView v, String url) {
                // Read once, so the null check and the lookup see the same release.
                Release r = release;
                String n = Uri.parse(url).getLastPathSegment();
                byte[] x = r == null ? null : r.content.get(n);
                if (x == null) return null;
                // Any name not ending in .html or .js is sent as text/css.
                return new WebResourceResponse(n.endsWith(".html") ? "text/html" : n.endsWith(".js") ? "text/javascript" : "text/css", "UTF-8", new ByteArrayInputStream(x));
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> c, FileChooserParams p) {
                chooser = c;
                photo = CameraFile.fresh();
                // The camera writes straight into the CameraFile URI, and the grant flags let it
                // read and write that URI.
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, photo)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION), PHOTO);
                return true;
            }
        });
        setContentView(web);
        web.loadUrl(PAGE);
        String version = release == null ? "" : release.hash;
        // The network work runs off the UI thread; a failure is only logged, and the stored page
        // stays.
        new Thread(() -> {
            try {
                Release r = Release.check(version, f);
                Log.i(TAG, r == null ? "no update" : "updated to " + r.hash);
                // Swapped on the UI thread, where the WebView must be touched; reload makes the
                // intercept serve the new bundle.
                if (r != null) runOnUiThread(() -> { release = r; web.reload(); });
            } catch (Exception e) { Log.w(TAG, "update check failed", e); }
        }).start();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        if (request != PHOTO || chooser == null) return;
        // A cancelled capture answers null, meaning no file; clearing chooser keeps each callback
        // to one answer.
        chooser.onReceiveValue(result == RESULT_OK ? new Uri[] { photo } : null);
        chooser = null;
    }
}
