/*
 * Stand-in for the update server behind Release.UPDATES: HTTPS on port 443 with stubs/stub.p12.
 * 204 when ?v= is the bundle's first line, else 200 with the bundle and the signature file's text.
 * Run: java stubs/UpdateServer.java BUNDLE [SIGNATURE]
 */
package stubs;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UpdateServer {
    public static HttpsServer serve(HttpHandler h) throws Exception {
        char[] pass = "stubpass".toCharArray();
        KeyStore k = KeyStore.getInstance(new File("stubs/stub.p12"), pass);
        KeyManagerFactory f = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        f.init(k, pass);
        SSLContext c = SSLContext.getInstance("TLS");
        c.init(f.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(c));
        s.createContext("/api/android-ui-v3", h);
        s.start();
        return s;
    }

    public static HttpHandler bundle(Path bundle, Path signature) {
        return x -> {
            byte[] b = Files.readAllBytes(bundle);
            String first = new String(b, StandardCharsets.ISO_8859_1).split("\n", 2)[0];
            if (("v=" + first).equals(x.getRequestURI().getRawQuery())) {
                x.sendResponseHeaders(204, -1);
                x.close();
                return;
            }
            x.getResponseHeaders().set("Content-Type", "application/octet-stream");
            if (signature != null) x.getResponseHeaders().set("X-Dobrale-Signature", Files.readString(signature).trim());
            x.sendResponseHeaders(200, b.length);
            try (OutputStream out = x.getResponseBody()) { out.write(b); }
        };
    }

    public static void main(String[] a) throws Exception {
        serve(bundle(Path.of(a[0]), a.length > 1 ? Path.of(a[1]) : null));
        System.out.println("update server on port 443 serving " + a[0]);
    }
}
