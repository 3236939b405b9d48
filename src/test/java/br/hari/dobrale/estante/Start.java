/*
 * The start under Robolectric: stores a bundle as the one on the device, starts Shelf as the launcher
 * does, prints the page loaded and the update check's outcome.
 */
package br.hari.dobrale.estante;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Installs the bundle where onCreate looks for it before the activity exists, then starts
     * Shelf from the package's launch intent; setup runs it through create, start and resume.
     */
    static Shelf launch(byte[] bundle) throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        Release.install(bundle, new File(c.getFilesDir(), "ui.bundle"));
        return Robolectric.buildActivity(Shelf.class, c.getPackageManager().getLaunchIntentForPackage(c.getPackageName())).setup().get();
    }

    @Test
    public void start() throws Exception {
        // The path is relative to the test's working directory.
        Shelf s = launch(Files.readAllBytes(Path.of("stubs/example.bundle")));
        String url = shadowOf(s.web).getLastLoadedUrl();
        System.out.println("loaded " + url + "\n" + new String(shadowOf(s.web).getWebViewClient().shouldInterceptRequest(s.web, url).getData().readAllBytes(), UTF_8));
        while (ShadowLog.getLogsForTag(Shelf.TAG).isEmpty()) Thread.sleep(100);
        // The loop above waits for the background check's log line; idling the main looper then
        // runs the swap and reload it posted, if any.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowLog.LogItem i = ShadowLog.getLogsForTag(Shelf.TAG).get(0);
        // A failed check shows its exception after the message.
        System.out.println("update check: " + i.msg + (i.throwable == null ? "" : ": " + i.throwable));
    }
}
