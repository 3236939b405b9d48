/*
 * Launches Shelf on a stored bundle and drives its WebView clients directly through Robolectric
 * shadows. It checks the page load and the JavaScript setting, and the intercept's bytes and MIME
 * type per file. It also checks the file input's camera request and the answer for both an
 * accepted and a cancelled capture.
 */
package br.hari.dobrale.estante;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShelfTest {
    @Test
    public void showsTheStoredBundle() throws Exception {
        Shelf s = Start.launch(ReleaseTest.bundle(Release.NAMES));
        assertEquals(Shelf.PAGE, shadowOf(s.web).getLastLoadedUrl());
        assertTrue(s.web.getSettings().getJavaScriptEnabled());
        WebViewClient w = shadowOf(s.web).getWebViewClient();
        for (String[] t : new String[][] { { "index.html", "text/html" }, { "app.js", "text/javascript" }, { "styles.css", "text/css" } }) {
            WebResourceResponse r = w.shouldInterceptRequest(s.web, "https://appassets.androidplatform.net/" + t[0]);
            assertEquals(t[1], r.getMimeType());
            assertEquals("<!-- " + t[0] + " -->", new String(r.getData().readAllBytes(), UTF_8));
        }
        // A name the bundle lacks yields null, leaving the request to the WebView.
        assertNull(w.shouldInterceptRequest(s.web, "https://appassets.androidplatform.net/other.js"));
    }

    @Test
    public void fileInputTakesAPhoto() throws Exception {
        Shelf s = Start.launch(ReleaseTest.bundle(Release.NAMES));
        WebChromeClient w = shadowOf(s.web).getWebChromeClient();
        Uri[][] chosen = new Uri[1][];
        // Both outcomes run on one activity, so the second round also shows that chooser was reset
        // and set again.
        for (int result : new int[] { Activity.RESULT_OK, Activity.RESULT_CANCELED }) {
            // Null params are fine, since Shelf never reads them.
            assertTrue(w.onShowFileChooser(s.web, v -> chosen[0] = v, null));
            Intent i = shadowOf(s).getNextStartedActivityForResult().intent;
            Uri u = i.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, i.getAction());
            // The URI resolves through CameraFile.file to a file of the same name.
            assertEquals(u.getLastPathSegment(), CameraFile.file(s, u).getName());
            assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION, i.getFlags());
            // Delivered as the result of the started intent, so onActivityResult sees request code
            // PHOTO.
            shadowOf(s).receiveResult(i, result, null);
            assertArrayEquals(result == Activity.RESULT_OK ? new Uri[] { u } : null, chosen[0]);
        }
    }
}
