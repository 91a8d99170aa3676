/*
 * Builds flat FileBean listings of a folder tree and copies or deletes trees, either with plain
 * File access or through DocumentFile for folders reached by SAF. Listings recurse depth-first,
 * adding each item before its descendants. copyDocumentFile writes to an ordinary path, or under
 * Android/data through the tree URI DocumentUtil builds, and returns one entry per item, with null
 * marking failures. Both listing methods format entries through bean, so plain and SAF results
 * look alike.
 */
package com.talrabex.uniplugin_file.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import com.talrabex.uniplugin_file.bean.FileBean;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class UriUtils {

    /**
     * 目录下的所有项（含子目录）
     */
    public static List<FileBean> getFile(Context context, File dir) {
        List<FileBean> array = new ArrayList<>();
        File[] files = dir.listFiles();
        for (File file : files == null ? new File[0] : files) {
            // Null for plain files, which gives a count of 0; for directories only direct children
            // are counted.
            File[] children = file.listFiles();
            array.add(bean(file.getName(), file.getPath(), file.isDirectory(), file.lastModified(), file.length(),
                    children == null ? 0 : children.length));
            if (file.isDirectory()) {
                array.addAll(getFile(context, file));
            }
        }
        return array;
    }

    /**
     * 通过SAF读取目录下的所有项（含子目录）
     */
    public static List<FileBean> getDocumentFile(Context context, DocumentFile dir) {
        List<FileBean> array = new ArrayList<>();
        for (DocumentFile file : dir.listFiles()) {
            // Paths come from getPath, so entries show storage paths rather than content URIs.
            array.add(bean(file.getName(), getPath(file), file.isDirectory(), file.lastModified(), file.length(),
                    file.isDirectory() ? file.listFiles().length : 0));
            if (file.isDirectory()) {
                array.addAll(getDocumentFile(context, file));
            }
        }
        return array;
    }

    /**
     * 把文档或整个目录复制到目录toPath下，每复制一项记录一个路径，失败的记为null
     */
    public static ArrayList<String> copyDocumentFile(Context context, DocumentFile file, String toPath, boolean toIsAndroidData) {
        ArrayList<String> result = new ArrayList<>();
        String name = file.getName();
        String target = toPath + "/" + name;
        // Only needed for Android/data targets; nested calls resolve their own target folder from
        // the extended toPath.
        DocumentFile toDir = toIsAndroidData ? DocumentFile.fromTreeUri(context, Uri.parse(DocumentUtil.changeToUri(toPath))) : null;
        if (file.isDirectory()) {
            boolean made;
            if (toIsAndroidData) {
                DocumentFile existing = toDir.findFile(name);
                // An existing entry of that name is reused only if it is a directory; an existing
                // file of that name marks the item failed and its children are skipped.
                made = existing != null ? existing.isDirectory() : toDir.createDirectory(name) != null;
            } else {
                made = new File(target).isDirectory() || new File(target).mkdirs();
            }
            result.add(made ? target : null);
            if (made) {
                for (DocumentFile child : file.listFiles()) {
                    result.addAll(copyDocumentFile(context, child, target, toIsAndroidData));
                }
            }
            return result;
        }
        // Any open or copy error lands in the catch and records null for this file, without
        // stopping the copies of its siblings.
        try (InputStream in = context.getContentResolver().openInputStream(file.getUri());
             OutputStream out = toIsAndroidData ? openDocument(context, toDir, name) : new FileOutputStream(target)) {
            android.os.FileUtils.copy(in, out);
        } catch (Exception e) {
            e.printStackTrace();
            target = null;
        }
        result.add(target);
        return result;
    }

    /**
     * 删除文档及其下的所有项
     */
    public static boolean deleteDocumentFile(DocumentFile file) {
        boolean result = true;
        if (file.isDirectory()) {
            for (DocumentFile child : file.listFiles()) {
                // Keeps deleting the other children after a failure, but then leaves this
                // directory in place.
                result &= deleteDocumentFile(child);
            }
        }
        return result && file.delete();
    }

    private static OutputStream openDocument(Context context, DocumentFile dir, String name) throws Exception {
        DocumentFile file = dir.findFile(name);
        if (file == null) {
            file = dir.createFile(FileUtils.getMimeType(FileUtils.getFileType(name)), name);
        }
        // Mode wt truncates an existing document, so an older, longer file leaves no trailing
        // bytes.
        return context.getContentResolver().openOutputStream(file.getUri(), "wt");
    }

    private static String getPath(DocumentFile file) {
        String id = DocumentsContract.getDocumentId(file.getUri());
        // Drops the volume part up to the colon: primary:Android/data/x/files gives
        // <storage>/Android/data/x/files.
        return Environment.getExternalStorageDirectory().getPath() + "/" + id.substring(id.indexOf(':') + 1);
    }

    private static FileBean bean(String name, String path, boolean isDirectory, long lastModified, long length, int childCount) {
        FileBean bean = new FileBean();
        bean.setName(name);
        bean.setPath(path);
        bean.setIsFile(!isDirectory);
        bean.setIsDirectory(isDirectory);
        bean.setLastModified(FileUtil.getFormatFileDate(lastModified));
        bean.setLength(isDirectory ? "" : FileUtil.getFileSize(length));
        // Byte count kept as text beside the readable size; both are empty for directories.
        bean.setOriginalLength(isDirectory ? "" : (length + ""));
        bean.setChildCount(isDirectory ? childCount : 0);
        return bean;
    }
}
