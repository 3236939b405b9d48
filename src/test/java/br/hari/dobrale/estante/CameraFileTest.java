/*
 * Checks CameraFile through Robolectric's content resolver. A fresh URI stores and returns written
 * bytes, answers a query with its name in column 0 and its size in column 1, and has type
 * image/jpeg. CameraFile.file throws SecurityException for URIs off its host, one level too deep,
 * naming a parent directory or not ending in .jpg, and insert is unsupported.
 */
package br.hari.dobrale.estante;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class CameraFileTest {
    final ContentResolver r = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void freshUriTakesAndServesAPhoto() throws Exception {
        Uri u = CameraFile.fresh();
        // Starts with the JPEG marker bytes; the rest is filler, since the test compares only the
        // bytes, the length and the type.
        byte[] jpeg = { (byte) 0xff, (byte) 0xd8, 1, 2, 3 };
        try (OutputStream out = r.openOutputStream(u)) { out.write(jpeg); }
        try (InputStream in = r.openInputStream(u)) { assertArrayEquals(jpeg, in.readAllBytes()); }
        try (Cursor c = r.query(u, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(u.getLastPathSegment(), c.getString(0));
            assertEquals(jpeg.length, c.getLong(1));
        }
        assertEquals("image/jpeg", r.getType(u));
    }

    @Test
    public void refusesOtherUris() {
        // Each rejected URI starts from a real fresh name, so it differs from an accepted one in a
        // single way.
        String name = CameraFile.fresh().getLastPathSegment(), h = "content://" + CameraFile.HOST + "/";
        for (String u : new String[] { "content://other.app/" + name, h + "x/" + name, h + "../secret.jpg", h + name.replace(".jpg", ".png") })
            assertThrows(u, SecurityException.class, () -> CameraFile.file(RuntimeEnvironment.getApplication(), Uri.parse(u)));
        assertThrows(UnsupportedOperationException.class, () -> r.insert(CameraFile.fresh(), new ContentValues()));
    }
}
