/*
 * Handles access to the Android/data tree through the Storage Access Framework. isGrant checks for
 * a kept read-write grant on exactly that tree, and startForRoot opens the tree picker there so
 * the user can give one. changeToUri turns a storage path into a document URI inside that tree.
 * The document ID primary:Android/data ties the three together.
 */
package com.talrabex.uniplugin_file.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.provider.DocumentsContract;

public class DocumentUtil {

    private static final String ANDROID_DATA_ID = "primary:Android/data";

    /**
     * 是否已保留Android/data目录树的读写授权
     */
    public static boolean isGrant(Context context) {
        // Only persisted grants are listed, and a grant on a subfolder or a wider tree has a
        // different document ID, so it is not matched.
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            Uri uri = permission.getUri();
            if (permission.isReadPermission() && permission.isWritePermission() && DocumentsContract.isTreeUri(uri)
                    && ANDROID_DATA_ID.equals(DocumentsContract.getTreeDocumentId(uri))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 打开目录树选择器，初始位置为Android/data，请求读写和保留授权
     */
    public static void startForRoot(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
                DocumentsContract.buildTreeDocumentUri(FileUtils.EXTERNAL_STORAGE_AUTHORITY, ANDROID_DATA_ID));
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Android/data目录树下路径的文档URI
     */
    public static String changeToUri(String path) {
        Uri tree = DocumentsContract.buildTreeDocumentUri(FileUtils.EXTERNAL_STORAGE_AUTHORITY, ANDROID_DATA_ID);
        // For example, <storage>/Android/data/com.other becomes document
        // primary:Android/data/com.other, resolved within the Android/data tree.
        return DocumentsContract.buildDocumentUriUsingTree(tree, FileUtils.documentId(path)).toString();
    }
}
