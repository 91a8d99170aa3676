/*
 * Lists another app's folder under Android/data through the Storage Access Framework and maps each
 * child back to a plain File path, so callers get names and counts.
 */
package com.talrabex.uniplugin_file.utils;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AndroidDataUtil {

    /**
     * 通过SAF读取其他应用Android/data下目录的子项
     */
    public static List<File> getAndroidData(Context context, String path) {
        List<File> files = new ArrayList<>();
        DocumentFile dir = DocumentFile.fromTreeUri(context, Uri.parse(DocumentUtil.changeToUri(path)));
        for (DocumentFile child : dir.listFiles()) {
            // Only the name comes from SAF; the File itself is rebuilt under path.
            files.add(new File(path, child.getName()));
        }
        return files;
    }

    public static int getAndroidDataChildrenCount(Context context, String path) {
        return getAndroidData(context, path).size();
    }
}
