// Stand-in for the device's external-storage documents provider, which Robolectric lacks: authority
// com.android.externalstorage.documents, document ids "primary:<path under storage>", served from the
// folder that Environment.getExternalStorageDirectory() names. install() registers it as a documents provider.
package com.android.externalstorage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import static org.robolectric.Shadows.shadowOf;

public class ExternalStorageProvider extends ContentProvider {

    public static final String AUTHORITY = "com.android.externalstorage.documents";

    public static void install(Context context) {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.packageName = "com.android.externalstorage";
        info.name = ExternalStorageProvider.class.getName();
        info.exported = true;
        info.grantUriPermissions = true;
        Robolectric.buildContentProvider(ExternalStorageProvider.class).create(info);
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.providerInfo = info;
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), resolveInfo);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private static File file(String documentId) {
        return new File(Environment.getExternalStorageDirectory(), documentId.substring(documentId.indexOf(':') + 1));
    }

    private static String childId(String documentId, String name) {
        return (documentId.endsWith(":") ? documentId : documentId + "/") + name;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : new String[]{Document.COLUMN_DOCUMENT_ID,
                Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_SIZE});
        String id = DocumentsContract.getDocumentId(uri);
        File file = file(id);
        if ("children".equals(uri.getLastPathSegment())) {
            File[] files = file.listFiles();
            for (File child : files == null ? new File[0] : files) {
                addRow(cursor, childId(id, child.getName()), child);
            }
        } else if (file.exists()) {
            addRow(cursor, id, file);
        }
        return cursor;
    }

    private static void addRow(MatrixCursor cursor, String id, File file) {
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, id)
                .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_MIME_TYPE, mimeType(file))
                .add(Document.COLUMN_LAST_MODIFIED, file.lastModified())
                .add(Document.COLUMN_SIZE, file.length());
    }

    private static String mimeType(File file) {
        // Every file that is not a directory reports application/octet-stream here, whereas
        // Android's external-storage provider derives the MIME type from the file name's
        // extension.
        return file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream";
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Uri uri = extras.getParcelable("uri", Uri.class);
        String id = DocumentsContract.getDocumentId(uri);
        try {
            if ("android:createDocument".equals(method)) {
                String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
                File child = new File(file(id), name);
                boolean made = Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE)) ? child.mkdir() : child.createNewFile();
                // A name that already exists makes creation fail and throw here, whereas Android's
                // provider creates the document under a unique variant of the name, such as one
                // ending in " (1)".
                if (!made) {
                    throw new IllegalStateException("Cannot create " + child);
                }
                Bundle out = new Bundle();
                out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, childId(id, name)));
                return out;
            } else if ("android:deleteDocument".equals(method)) {
                try (Stream<Path> paths = Files.walk(file(id).toPath())) {
                    paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
                }
                if (file(id).exists()) {
                    throw new IllegalStateException("Cannot delete " + file(id));
                }
                return new Bundle();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Only document creation and deletion are served; other document calls such as rename,
        // copy or move fall through to ContentProvider's default, which returns null, unlike on
        // Android.
        return super.call(method, arg, extras);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return mimeType(file(DocumentsContract.getDocumentId(uri)));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("insert");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("delete");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("update");
    }
}
