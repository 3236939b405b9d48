package br.hari.dobrale.estante;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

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
        byte[] jpeg = { (byte) 0xff, (byte) 0xd8, 1, 2, 3 };
        try (OutputStream out = r.openOutputStream(u)) { out.write(jpeg); }
        try (InputStream in = r.openInputStream(u)) { assertArrayEquals(jpeg, in.readAllBytes()); }
        try (Cursor c = r.query(u, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(u.getLastPathSegment(), c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            assertEquals(jpeg.length, c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
        assertEquals("image/jpeg", r.getType(u));
    }

    @Test
    public void refusesOtherUris() {
        String name = CameraFile.fresh().getLastPathSegment();
        for (String u : new String[] { "content://other.app/" + name, "content://" + CameraFile.HOST + "/x/" + name, "content://" + CameraFile.HOST + "/../secret.jpg", "content://" + CameraFile.HOST + "/" + name.replace(".jpg", ".png") })
            assertThrows(u, SecurityException.class, () -> CameraFile.file(RuntimeEnvironment.getApplication(), Uri.parse(u)));
        assertThrows(SecurityException.class, () -> r.openInputStream(Uri.parse("content://" + CameraFile.HOST + "/x/" + name)));
        assertThrows(UnsupportedOperationException.class, () -> r.insert(CameraFile.fresh(), new ContentValues()));
    }
}
