// Stand-in for the phone's media store (authority "media"), which Robolectric does not have: rows
// inserted into MediaStore get a file of their own that openFileDescriptor/openInputStream reach, so
// the app's recorder can write a clip there and the gallery or the camera can hand a picture over.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;

public class MediaStoreStandIn extends ContentProvider {
    private final Map<Uri, File> files = new HashMap<>();
    private final Map<Uri, String> types = new HashMap<>();
    private File dir;
    private long nextId = 1;

    /** Puts the media store on the phone; returns it so that a test can play the gallery or the camera. */
    public static MediaStoreStandIn install() {
        return Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        dir = new File(getContext().getCacheDir(), "media-store");
        return dir.mkdirs() || dir.isDirectory();
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        Uri row = ContentUris.withAppendedId(uri, nextId++);
        File file = new File(dir, String.valueOf(nextId - 1));
        try {
            if (!file.createNewFile()) throw new IOException("exists: " + file);
        } catch (IOException e) {
            return null;
        }
        files.put(row, file);
        // reads go straight to the file: closing a ParcelFileDescriptor's stream fails on this JVM
        shadowOf(getContext().getContentResolver()).registerInputStreamSupplier(row, () -> {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new UncheckedIOException(e);
            }
        });
        types.put(row, values == null ? null : values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        return row;
    }

    /** A picture (or any file) already on the phone, as a gallery lists it: a new row holding these bytes. */
    public Uri add(Uri collection, String mimeType, byte[] bytes) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        Uri row = insert(collection, values);
        write(row, bytes);
        return row;
    }

    /** Writes into a row, as the camera app writes the picture that it was asked for. */
    public synchronized void write(Uri row, byte[] bytes) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file(row))) {
            out.write(bytes);
        }
    }

    private synchronized File file(Uri row) throws FileNotFoundException {
        File file = files.get(row);
        if (file == null) throw new FileNotFoundException("no media row " + row);
        return file;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public synchronized String getType(Uri uri) {
        return types.get(uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        File file = files.remove(uri);
        return file != null && file.delete() ? 1 : 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
