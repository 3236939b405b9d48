/*
 * Downloads, authenticates, validates and stores a bundle of fixed UI files. check downloads a
 * bundle, verifyInstall checks its RSA signature with the embedded public key, and install parses
 * it before writing it over the target file. local reloads a stored bundle. The constructor checks
 * a SHA-256 digest and splits the body into per-name byte arrays kept in content.
 */
package br.hari.dobrale.estante;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

final class Release {
    static final String UPDATES = "https://ui-updates.example/api/android-ui-v3", KEY = "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAwSM39UKNopYcTmCFRaM6mcSlOuWlIoGki1lznEkxR3KxHgfQfEedaPqU3zLtizYJwWf3ziOcHC5A0JYqWTOcuNIB5O9Ts43XKkJugR0YnKkX/uJko4vCkW1e5Ie8JdIoUwvZKtuetiose5F6+5B1IJxFVFf9gO8abkOeo3cTXhODiz7Y5ABZ+izGwrd9oXc8aYgZ/HiF3tW86feFRE6b1H2gkkWgQFNp5arx75bn9rhS8yRG6+AjttnP6m1wBUve9+yDGhSmVXOx8hGjFA6vpuulK24TmzmoFunGrk3sC5fNKeMvH0lGXkFqZpvxTR+KdN323/IjpkKwL2nHQ0vY8Z7XrEWYAxtksKwqy8FaPPVc2QIYCzN+utBuSNC18+UMCF4JTKzIQAUKzXsXstpbqIMg7T0Qv61MqAvHuNJ4tb2VBtEfyr8QFwX7GrusflCGiFY/95JslZUCjpGHEQEjlUNk4QXoWp2dd8KpFy9Y449Uj91XGbHVHeNp5Log9TqbAgMBAAE=";
    /**
     * 2 << 20 is 2,097,152 bytes, the cap used for downloads, local reads and parsing.
     */
    static final int LIMIT = 2 << 20;
    static final String[] NAMES = { "index.html", "app.js", "plus.js", "covers.js", "styles.css", "plus.css", "covers.css" };
    final Map<String, byte[]> content;
    final String hash;

    // Layout: a 64-char SHA-256 hex line over everything after it, then for each
    // name in NAMES a "<name> <length>" line followed by that many bytes.
    Release(byte[] data) throws Exception {
        content = new HashMap<>();
        // 66 bytes is the 64-char digest line, its newline and at least one more byte.
        if (data.length > LIMIT || data.length < 66) throw new IOException();
        InputStream in = new ByteArrayInputStream(data);
        hash = line(in);
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        // Offset 65 skips the 64 hex chars and the newline; if the first line had any other
        // length, its text cannot equal the 64-char hex digest, so the check still fails.
        md.update(data, 65, data.length - 65);
        StringBuilder b = new StringBuilder();
        // Adding 0x100 keeps the leading zero: byte 0x0a becomes 0x10a, then "10a", then "0a".
        for (byte x : md.digest()) b.append(Integer.toHexString((x & 0xff) + 0x100).substring(1));
        if (!hash.equals(b.toString())) throw new IOException();
        for (String n : NAMES) {
            String[] l = line(in).split(" ");
            if (l.length != 2 || !n.equals(l[0])) throw new IOException();
            int i = Integer.parseInt(l[1]);
            // For a byte-array stream, available() is the count of unread bytes, so a length below
            // 1 or past the end is rejected before allocating.
            if (i < 1 || i > in.available()) throw new IOException();
            byte[] x = new byte[i];
            new DataInputStream(in).readFully(x);
            content.put(n, x);
        }
        if (in.available() != 0) throw new IOException();
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        while (true) {
            int x = in.read();
            // End of input before a newline, or a line reaching 96 chars, throws; each byte
            // becomes one char.
            if (x < 0 || b.length() >= 96) throw new IOException();
            if (x == '\n') return b.toString();
            b.append((char) x);
        }
    }

    static Release local(File f) {
        try {
            // Any failure, from a missing file to a bad digest, yields null instead of an
            // exception.
            if (!f.isFile() || f.length() > LIMIT) return null;
            return new Release(Files.readAllBytes(f.toPath()));
        } catch (Exception e) { return null; }
    }

    // Writes to a temp file in the same directory, then atomically replaces the target.
    static Release install(byte[] data, File f) throws Exception {
        // Parsing first means data that fails the format or digest checks never touches the
        // target.
        Release release = new Release(data);
        // Creating the temp file in the target's directory keeps the move on one filesystem, which
        // ATOMIC_MOVE needs.
        File tmp = File.createTempFile("dob", ".tmp", f.getParentFile());
        try {
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(data);
                out.getFD().sync();
            }
            Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            return release;
        } finally {
            // After a successful move the temp path no longer exists and this does nothing; on
            // failure it removes the partial file.
            tmp.delete();
        }
    }

    static Release verifyInstall(byte[] data, String signature, File f) throws Exception {
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(KEY)));
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initVerify(key);
        // The signed message is this fixed prefix followed by the bundle bytes, so the signature
        // must cover that same concatenation.
        s.update("dobrale-ui-v2:".getBytes("UTF-8"));
        s.update(data);
        if (signature == null || !s.verify(Base64.getDecoder().decode(signature))) throw new IOException("Invalid signature");
        return install(data, f);
    }

    // Returns null when the server reports no update (204).
    static Release check(String version, File f) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL(UPDATES + "?v=" + version).openConnection();
        try {
            c.setConnectTimeout(4000);
            c.setReadTimeout(6500);
            c.setInstanceFollowRedirects(false);
            c.setUseCaches(false);
            int status = c.getResponseCode();
            if (status == 204) return null;
            if (status == 401 || status == 403 || status >= 300 && status < 400 || String.valueOf(c.getContentType()).startsWith("text/html")) throw new IOException();
            // A null content type becomes "null" through String.valueOf and so fails this check.
            if (status != 200 || !String.valueOf(c.getContentType()).startsWith("application/octet-stream")) throw new IOException();
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // Checking the running total before each write stops an oversized body at
                    // LIMIT instead of buffering all of it.
                    if (data.size() + read > LIMIT) throw new IOException();
                    data.write(buffer, 0, read);
                }
                return verifyInstall(data.toByteArray(), c.getHeaderField("X-Dobrale-Signature"), f);
            }
        } finally {
            c.disconnect();
        }
    }
}
