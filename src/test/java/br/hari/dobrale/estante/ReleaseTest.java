/*
 * Tests Release on bundles built here. install accepts only a bundle whose hash line matches its
 * body and whose names match Release.NAMES, with none renamed, missing or extra, and a refusal
 * leaves the stored file as it was. local reads that file back, or gives null if it is missing or
 * corrupt. check, run against the stub HTTPS server, gives null for the same version. It refuses
 * unsigned or wrongly signed bundles, 403 and 302 answers, other content types and oversized
 * bodies, and never creates the file.
 */
package br.hari.dobrale.estante;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.sun.net.httpserver.HttpsServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;

import stubs.UpdateServer;

public class ReleaseTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    // A bundle in the layout that Release parses, each name followed by its own bytes.
    static byte[] bundle(String... names) throws Exception {
        // For app.js the body gains the line "app.js 15": the name, a space and the content
        // length. The 15 bytes "<!-- app.js -->" follow with no newline after them.
        String body = "";
        for (String n : names) body += n + " " + ("<!-- " + n + " -->").length() + "\n<!-- " + n + " -->";
        // The first line is the 64-character hex SHA-256 of the body, which is why check is later
        // given the first 64 characters as the current version.
        return (HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(body.getBytes(UTF_8))) + "\n" + body).getBytes(UTF_8);
    }

    @Test
    public void installsOnlyWholeBundles() throws Exception {
        File f = new File(dir.getRoot(), "ui.bundle");
        byte[] good = bundle(Release.NAMES), digest = good.clone();
        Release r = Release.install(good, f), l = Release.local(f);
        assertEquals(r.hash, l.hash);
        for (String n : Release.NAMES) assertEquals("<!-- " + n + " -->", new String(l.content.get(n), UTF_8));
        // Changes the first character of the hash line so it no longer matches the body.
        digest[0] ^= 1;
        String[] name = Release.NAMES.clone(), extra = Arrays.copyOf(Release.NAMES, 8);
        name[1] = "app.jsx";
        extra[7] = "extra.js";
        for (byte[] b : new byte[][] { digest, bundle(name), bundle(Arrays.copyOf(Release.NAMES, 6)), bundle(extra) }) {
            assertThrows(IOException.class, () -> Release.install(b, f));
            // A refused bundle must leave the good file byte for byte, with no partial write.
            assertArrayEquals(good, Files.readAllBytes(f.toPath()));
        }
        assertNull(Release.local(new File(dir.getRoot(), "missing")));
        Files.write(f.toPath(), digest);
        assertNull(Release.local(f));
    }

    @Test
    public void checkInstallsOnlySignedUpdates() throws Exception {
        File f = new File(dir.getRoot(), "ui.bundle");
        Path b = dir.newFile().toPath(), wrong = dir.newFile().toPath();
        Files.write(b, bundle(Release.NAMES));
        Files.writeString(wrong, Base64.getEncoder().encodeToString(new byte[384]));
        // No signature header, then a Base64 signature of zero bytes: both must fail the same way.
        for (Path signature : new Path[] { null, wrong }) {
            HttpsServer s = UpdateServer.serve(UpdateServer.bundle(b, signature));
            try {
                // The same version gets 204 and null, before any signature matters.
                assertNull(Release.check(Files.readString(b).substring(0, 64), f));
                assertEquals("Invalid signature", assertThrows(IOException.class, () -> Release.check("", f)).getMessage());
                assertFalse(f.exists());
            } finally { s.stop(0); }
        }
    }

    @Test
    public void checkRefusesOtherAnswers() throws Exception {
        File f = new File(dir.getRoot(), "ui.bundle");
        // A one-element array lets the handler read the answer that each loop pass sets.
        String[] answer = new String[1];
        HttpsServer s = UpdateServer.serve(x -> {
            String[] a = answer[0].split(" ");
            // Nine zero bytes normally; a third word asks for one byte over Release.LIMIT.
            int n = a.length > 2 ? Release.LIMIT + 1 : 9;
            x.getResponseHeaders().set("Content-Type", a[1]);
            x.sendResponseHeaders(Integer.parseInt(a[0]), n);
            try (OutputStream out = x.getResponseBody()) { out.write(new byte[n]); }
        });
        try {
            for (String a : new String[] { "403 application/octet-stream", "302 application/octet-stream", "200 text/html", "200 text/plain", "200 application/octet-stream over" }) {
                answer[0] = a;
                // Each refusal is an IOException without a message, unlike the signature failure.
                assertNull(a, assertThrows(IOException.class, () -> Release.check("", f)).getMessage());
                assertFalse(f.exists());
            }
        } finally { s.stop(0); }
    }
}
