/*
 * Plain-file operations that report their outcome as a JSON object with code 0 on success or 1 on
 * failure and a message. They copy a file or a whole tree, and empty a directory; images are
 * removed through MediaStore along with their records. The class also derives lowercase extensions
 * and MIME types from names. It builds external storage document IDs of the form
 * primary:relative/path that DocumentUtil and the SAF pickers use.
 */
package com.talrabex.uniplugin_file.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Locale;

public class FileUtils {

    public static final String EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents";

    public static String getFileSize(long size) {
        return FileUtil.getFileSize(size);
    }

    /**
     * 把文件复制到目录toDir下，文件名不变
     */
    public static JSONObject copyFile(String from, String toDir) {
        try {
            File file = new File(from);
            // REPLACE_EXISTING makes a repeated copy overwrite the target rather than throw
            // FileAlreadyExistsException.
            Files.copy(file.toPath(), new File(toDir, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            return result(0, "复制成功");
        } catch (IOException e) {
            return result(1, "复制失败：" + e.getLocalizedMessage());
        }
    }

    /**
     * 把目录fromDir的内容复制到目录toDir（不存在就创建）
     */
    public static JSONObject copyDirectory(String fromDir, String toDir) {
        File to = new File(toDir);
        File[] files = new File(fromDir).listFiles();
        // A target that cannot be created, or a source that cannot be listed because it is missing
        // or not a directory, fails before anything is copied.
        if ((!to.exists() && !to.mkdirs()) || files == null) {
            return result(1, "复制失败：" + toDir);
        }
        for (File file : files) {
            JSONObject result = file.isDirectory()
                    ? copyDirectory(file.getPath(), toDir + "/" + file.getName())
                    : copyFile(file.getPath(), toDir);
            // Stops at the first failure and returns it, leaving earlier items copied and later
            // ones untouched.
            if (result.getIntValue("code") != 0) {
                return result;
            }
        }
        return result(0, "复制成功");
    }

    /**
     * 清空目录，图片同时从媒体库删除
     */
    public static JSONObject clearDirectory(File dir, Context context) {
        File[] files = dir.listFiles();
        // A null listing counts as empty, so a missing directory clears successfully.
        for (File file : files == null ? new File[0] : files) {
            boolean result;
            if (file.isDirectory()) {
                // A subdirectory is deleted only after its contents are cleared, since File.delete
                // fails on a non-empty directory.
                result = clearDirectory(file, context).getIntValue("code") == 0 && file.delete();
            } else {
                result = isImage(file.getPath()) ? deleteImage(file.getPath(), context) : file.delete();
            }
            if (!result) {
                return result(1, "删除失败：" + file.getPath());
            }
        }
        return result(0, "清空成功");
    }

    private static JSONObject result(int code, String message) {
        JSONObject data = new JSONObject();
        data.put("code", code);
        data.put("message", message);
        return data;
    }

    public static boolean isImage(String path) {
        return Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp", "heic").contains(getFileType(path));
    }

    /**
     * 删除图片的媒体库记录和文件
     */
    public static boolean deleteImage(String path, Context context) {
        ContentResolver resolver = context.getContentResolver();
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // Deletes every MediaStore image row whose DATA column equals the absolute path; a null
        // cursor skips this step.
        try (Cursor cursor = resolver.query(images, new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + "=?", new String[]{path}, null)) {
            while (cursor != null && cursor.moveToNext()) {
                resolver.delete(ContentUris.withAppendedId(images, cursor.getLong(0)), null, null);
            }
        }
        File file = new File(path);
        // Also succeeds when the file no longer exists by this point.
        return file.delete() || !file.exists();
    }

    /**
     * 文件扩展名（小写），没有时为空
     */
    public static String getFileType(String path) {
        String name = new File(path).getName();
        int index = name.lastIndexOf('.');
        // Uses the text after the last dot of the final name only: a.tar.gz gives gz, and README
        // gives empty text.
        return index < 0 ? "" : name.substring(index + 1).toLowerCase(Locale.ROOT);
    }

    public static String getMimeType(String type) {
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(type);
        return mimeType == null ? "*/*" : mimeType;
    }

    /**
     * 存储下目录的SAF文档URI，作为选择器的初始位置
     */
    public static String changeToUri(String path) {
        return DocumentsContract.buildDocumentUri(EXTERNAL_STORAGE_AUTHORITY, documentId(path)).toString();
    }

    /**
     * 存储下路径的文档ID：primary:相对路径
     */
    static String documentId(String path) {
        String root = Environment.getExternalStorageDirectory().getPath();
        String relative = path.startsWith(root) ? path.substring(root.length()) : path;
        // Trims leading and trailing slashes, so <storage>/Download/sub/ becomes
        // primary:Download/sub; a path outside the storage root keeps its own text.
        return "primary:" + relative.replaceAll("^/+|/+$", "");
    }
}
