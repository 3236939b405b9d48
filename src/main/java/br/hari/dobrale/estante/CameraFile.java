/*
 * Serves JPEG files from the app cache directory through content URIs. fresh builds a URI naming a
 * new random file, and openFile and query both pass the URI through file, which rejects any other
 * form before mapping it to a cache file. Inserts throw, and updates and deletes change nothing.
 */
package br.hari.dobrale.estante;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.UUID;

public final class CameraFile extends ContentProvider {
    static final String HOST = "br.hari.dobrale.estante.camera";

    static Uri fresh() {
        // UUID.toString gives 36 lowercase hex digits and hyphens, so this segment always passes
        // the pattern check in file.
        return new Uri.Builder().scheme("content").authority(HOST).appendPath(UUID.randomUUID() + ".jpg").build();
    }

    // Only single-segment "<uuid>.jpg" paths in the cache directory are served.
    static File file(Context c, Uri u) {
        String s = u.getLastPathSegment();
        // Any mismatch throws SecurityException, so a URI with another authority, an extra segment
        // or a different name never maps to a file.
        if (!HOST.equals(u.getAuthority()) || s == null || !s.matches("[a-f0-9-]{36}[.]jpg") || u.getPathSegments().size() != 1) throw new SecurityException();
        return new File(c.getCacheDir(), s);
    }

    @Override
    public boolean onCreate() { return true; }

    @Override
    public String getType(Uri u) { return "image/jpeg"; }

    @Override
    public ParcelFileDescriptor openFile(Uri u, String m) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(getContext(), u), ParcelFileDescriptor.parseMode(m));
    }

    @Override
    public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
        File f = file(getContext(), u);
        // A null projection defaults to both columns, and any other requested column gets null;
        // File.length reports 0 for a missing file.
        if (p == null) p = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
        MatrixCursor c = new MatrixCursor(p);
        MatrixCursor.RowBuilder b = c.newRow();
        for (String name : p) b.add(OpenableColumns.SIZE.equals(name) ? f.length() : OpenableColumns.DISPLAY_NAME.equals(name) ? f.getName() : null);
        return c;
    }

    @Override
    public Uri insert(Uri u, ContentValues v) { throw new UnsupportedOperationException(); }

    @Override
    public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }

    @Override
    public int delete(Uri u, String s, String[] a) { return 0; }
}
