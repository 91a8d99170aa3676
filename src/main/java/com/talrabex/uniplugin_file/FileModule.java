/*
 * Exposes file-system operations to JavaScript as a Weex module, and each call answers once
 * through the supplied JSCallback with a fastjson JSONObject. Most methods report a "code" field
 * (0 success, 1 failure, 2 path missing) plus a human-readable message and, where relevant, a
 * "data" payload. Paths under another app's Android/data folder are routed through DocumentFile
 * and the helper utilities, while other paths use java.io.File directly. Two permission requests
 * start a system screen and park the caller's callback in a field, which onActivityResult answers
 * later, so those two calls complete asynchronously. The open and share methods build FileProvider
 * URIs and report the launch of an activity, not what the chosen app does.
 */
package com.talrabex.uniplugin_file;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.talrabex.uniplugin_file.bean.FileBean;
import com.talrabex.uniplugin_file.bean.ShareAppBean;
import com.talrabex.uniplugin_file.utils.AndroidDataUtil;
import com.talrabex.uniplugin_file.utils.DocumentUtil;
import com.talrabex.uniplugin_file.utils.FileUtil;
import com.talrabex.uniplugin_file.utils.FileUtils;
import com.talrabex.uniplugin_file.utils.Helper;
import com.talrabex.uniplugin_file.utils.ReadUDiskUtil;
import com.talrabex.uniplugin_file.utils.UriUtils;
import com.talrabex.uniplugin_file.utils.ZipUtils;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * Lifetime is tied to the Weex instance through DestroyableModule; the only state kept between
 * calls is the pending permission callback.
 */
public class FileModule extends WXSDKEngine.DestroyableModule {

    /**
     * Alias used to compare the resultCode handed to onActivityResult.
     */
    public static final int RESULT_OK = Activity.RESULT_OK;
    /**
     * Request codes passed with started activities; onActivityResult matches only 11011 and 41011,
     * and results arriving under any other code are ignored by this module.
     */
    public static final int REQUEST_CODE_FOR_ANDROID_DATA = 11011;
    public static final int REQUEST_CODE_FOR_FILE_SHARE = 21011;
    public static final int REQUEST_CODE_FOR_FILE_OPEN = 31011;
    public static final int REQUEST_CODE_FOR_FILE_MANAGE = 41011;
    public static final int REQUEST_CODE_FOR_ANDROID_DATA_SUB = 11012;

    /**
     * Callback waiting for a permission result; it is set only when a system screen is launched,
     * so a second request before the first returns overwrites it and only the latest caller is
     * answered.
     */
    private JSCallback jsCallback;

    /**
     * Runs on the UI thread because it may start an activity.
     */
    @JSMethod(uiThread = true)
    public void checkAndroidDataPermission(JSCallback _jsCallback) {
        // When the grant check fails, the callback is parked and answered from onActivityResult;
        // when it passes, the caller is answered at once with hasPermission true.
        if (!DocumentUtil.isGrant(getContext())) {//未授权时重新请求授权
            jsCallback = _jsCallback;
            // The cast requires the instance context to be an Activity, and the picker's result
            // comes back under request code 11011.
            DocumentUtil.startForRoot((Activity) getContext(), REQUEST_CODE_FOR_ANDROID_DATA);
        } else {
            JSONObject data = new JSONObject();
            data.put("hasPermission", true);
            _jsCallback.invoke(data);
        }
    }

    @JSMethod(uiThread = true)
    public void getFileManagePermission(JSCallback _jsCallback) {
        // The SDK check comes first so the short-circuit keeps
        // Environment.isExternalStorageManager, which needs API 30, from being called on older
        // devices; below Android 11 the method reports hasPermission true without any further
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            // The "package:" URI makes the settings screen open on this app's own entry.
            intent.setData(Uri.parse("package:" + getContext().getPackageName()));
            // Stored before the activity starts so the field is set by the time the result is
            // delivered.
            jsCallback = _jsCallback;
            ((Activity) getContext()).startActivityForResult(intent, REQUEST_CODE_FOR_FILE_MANAGE);
        } else {
            JSONObject data = new JSONObject();
            data.put("hasPermission", true);
            _jsCallback.invoke(data);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base class still sees every result before this module filters by request code.
        super.onActivityResult(requestCode, resultCode, data);
        // Answer for the Android/data folder picker started by checkAndroidDataPermission.
        if (requestCode == REQUEST_CODE_FOR_ANDROID_DATA) {
            if (resultCode == RESULT_OK) {
                // The returned Intent is read only when the user confirmed, since a cancelled
                // picker may deliver no data.
                Uri uri = data.getData();
                if (uri != null) {
                    // Only read and write grants are requested to persist, matching the operations
                    // the Advanced methods perform.
                    int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                    // Persisting the grant keeps access to the picked tree after the app restarts,
                    // so later isGrant checks can pass without another prompt.
                    getContext().getContentResolver().takePersistableUriPermission(uri, takeFlags);
                }
            }
            JSONObject _data = new JSONObject();
            // hasPermission mirrors whether the user confirmed the picker, even if the returned
            // URI was null.
            _data.put("hasPermission", resultCode == RESULT_OK);
            jsCallback.invoke(_data);
        } else if (requestCode == REQUEST_CODE_FOR_FILE_MANAGE) {
            JSONObject _data = new JSONObject();
            // The result code is ignored here; the answer comes from re-querying the live
            // all-files-access state after the user leaves the settings screen.
            _data.put("hasPermission", Environment.isExternalStorageManager());
            jsCallback.invoke(_data);
        }
    }

    /**
     * Runs off the UI thread because it performs blocking file I/O.
     */
    @JSMethod(uiThread = false)
    public void createDirectory(JSONObject options, JSCallback jsCallback) {
        JSONObject data = new JSONObject();
        try {
            String dirPath = options.getString("dirPath");
            File file = new File(dirPath);
            if (!file.exists()) {
                // mkdirs also creates missing parents, so "/x/a/b" with neither "a" nor "b"
                // present creates both; a false return (for example no write access) gives code 1.
                boolean result = file.mkdirs();
                data.put("code", result ? 0 : 1);
                data.put("message", (result ? "目录创建成功" : "目录创建失败"));
            } else {
                // Code 2 is returned when anything exists at the path, including a plain file with
                // that name.
                data.put("code", 2);
                data.put("message", "目录已存在");
            }
        } catch (Exception e) {
            e.printStackTrace();
            data.put("code", 1);
            data.put("message", "目录创建失败：" + e.getLocalizedMessage());
        }
        jsCallback.invoke(data);
    }

    @JSMethod(uiThread = false)
    public void createTxtFile(JSONObject options, JSCallback jsCallback) {
        JSONObject data = new JSONObject();
        try {
            String dirPath = options.getString("dirPath");
            String fileName = options.getString("fileName");
            // "messages" is optional; without it the file is still opened, so it is created empty
            // or left untouched depending on append.
            JSONArray array = options.containsKey("messages") ? options.getJSONArray("messages") : null;
            String[] messages = null;
            if (array != null) {
                List<String> messageList = new ArrayList<>();
                for (int i = 0; i < array.size(); i++) {
                    messageList.add(array.getString(i));
                }
                // The JSON array is copied into a String array so each entry is written in the
                // original order.
                messages = messageList.toArray(new String[messageList.size()]);
            }
            // getBooleanValue yields false when the key is absent, so the default is to truncate
            // and overwrite an existing file.
            boolean append = options.getBooleanValue("append");
            File file = new File(dirPath);
            if (!file.exists()) {
                // The mkdirs result is not checked; if the folder cannot be made, FileWriter fails
                // with an IOException and the caller gets code 1.
                file.mkdirs();
            }
            // The target is dirPath + separator + fileName + ".txt", so dirPath "/x/logs" and
            // fileName "run" write "/x/logs/run.txt"; try-with-resources closes and flushes the
            // writer before success is reported.
            try (FileWriter txt = new FileWriter(file + File.separator + fileName + ".txt", append)) {
                if (messages != null) {
                    for (String message : messages) {
                        // Each message is followed by its own newline and then a blank line, so
                        // ["a","b"] writes "a\n\nb\n\n".
                        txt.write(message + "\n");
                        txt.write("\n");
                    }
                }
            }
            data.put("code", 0);
            data.put("message", "文件创建成功");
        } catch (IOException e) {
            e.printStackTrace();
            data.put("code", 1);
            data.put("message", "文件创建失败：" + e.getLocalizedMessage());
        }
        jsCallback.invoke(data);
    }

    @JSMethod(uiThread = false)
    public void getFileList(JSONObject options, JSCallback jsCallback) {
        JSONObject data = new JSONObject();
        try {
            // A path that points at a file is accepted as well as one that points at a directory.
            String path = options.getString("path");
            File file = new File(path);
            if (file.exists()) {
                // For a file path the parent directory is listed, so the result is the file plus
                // its siblings; a file with no parent makes requireNonNull throw and the call ends
                // with code 1.
                File[] files = file.isDirectory() ? file.listFiles() : Objects.requireNonNull(file.getParentFile()).listFiles();
                //文件夹
                JSONArray fileArray = new JSONArray();
                // listFiles returns null for an unreadable directory, which yields an empty array
                // but still code 0.
                if (files != null) {
                    for (File childFile : files) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("name", childFile.getName());
                        jsonObject.put("path", childFile.getPath());
                        jsonObject.put("isFile", childFile.isFile());
                        jsonObject.put("isDirectory", childFile.isDirectory());
                        // Modification time is formatted with month without padding and day with
                        // two digits, through Helper.formatDate.
                        jsonObject.put("lastModified", Helper.formatDate(new Date(childFile.lastModified()), "yyyy-M-dd HH:mm:ss"));
                        // "length" is the human-readable size from FileUtils, while
                        // "originalLength" keeps the raw byte count for callers that need to sort
                        // or sum.
                        jsonObject.put("length", FileUtils.getFileSize(childFile.length()));
                        jsonObject.put("originalLength", childFile.length());
                        fileArray.add(jsonObject);
                    }
                }
                data.put("code", 0);
                data.put("message", "读取成功");
                data.put("data", fileArray);
            } else {
                data.put("code", 2);
                data.put("message", "目录或文件不存在");
            }
        } catch (Exception e) {
            e.printStackTrace();
            data.put("code", 1);
            data.put("message", "读取失败：" + e.getLocalizedMessage());
        }
        jsCallback.invoke(data);
    }

    /**
     * Unlike getFileList, an empty result is reported as code 1, and directories also carry a
     * child count.
     */
    @JSMethod(uiThread = false)
    public void getFileListAdvanced(JSONObject options, JSCallback jsCallback) {
        JSONObject data = new JSONObject();
        // The path is read before the try block, but any null-path failure happens inside it when
        // path.contains is called, so it still ends as code 1.
        String path = options.getString("path");
        // "deep" defaults to false when absent.
        boolean deep = options.containsKey("deep") ? options.getBooleanValue("deep") : false;
        try {
            // prefix uses the absolute path and privatePrefix the plain path of the external
            // storage root; matching is by contains, not startsWith, so the fragment may appear
            // anywhere in the given path.
            String prefix = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data";
            String privatePrefix = Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + getContext().getPackageName();
            // isR30 is true for another app's folder, e.g. ".../Android/data/other.pkg/files", and
            // false for this app's own folder or anything outside Android/data, which is read with
            // java.io.File.
            boolean isR30 = path.contains(prefix) && !path.contains(privatePrefix);
            if (isR30) {
                if (deep) {
                    // DocumentUtil.changeToUri turns the file path into a URI string for
                    // DocumentFile.fromTreeUri, so this branch depends on a tree grant obtained
                    // through checkAndroidDataPermission.
                    DocumentFile documentFile = DocumentFile.fromTreeUri(getContext(), Uri.parse(DocumentUtil.changeToUri(path)));
                    if (documentFile.exists()) {
                        // Deep listing of the document tree is delegated entirely to UriUtils,
                        // which builds the FileBean list.
                        List<FileBean> array = UriUtils.getDocumentFile(getContext(), documentFile);
                        // An empty list is treated as a failure (code 1) but is still returned as
                        // "data", so callers can tell an empty folder from a missing one, which
                        // gets code 2.
                        if (!array.isEmpty()) {
                            data.put("code", 0);
                            data.put("message", "读取成功");
                            data.put("data", array);
                        } else {
                            data.put("code", 1);
                            data.put("message", "读取失败：无法读取到数据");
                            data.put("data", array);
                        }
                    } else {
                        data.put("code", 2);
                        data.put("message", "目录或文件不存在");
                    }
                } else {
                    List<FileBean> array = new ArrayList<>();
                    // The shallow listing of another app's folder comes from AndroidDataUtil
                    // rather than from File.listFiles.
                    for (File file : AndroidDataUtil.getAndroidData(getContext(), path)) {
                        FileBean fileBean = new FileBean();
                        fileBean.setName(file.getName());
                        fileBean.setPath(file.getPath());
                        fileBean.setIsFile(file.isFile());
                        fileBean.setIsDirectory(file.isDirectory());
                        fileBean.setLastModified(FileUtil.getFormatFileDate(file.lastModified()));
                        // Directories get empty strings for both size fields, while files get the
                        // formatted size and the raw byte count as a string.
                        fileBean.setLength(file.isDirectory() ? "" : FileUtil.getFileSize(file.length()));
                        fileBean.setOriginalLength(file.isDirectory() ? "" : (file.length() + ""));
                        // Child counts for directories in this branch are also read through
                        // AndroidDataUtil, with the same context.
                        fileBean.setChildCount(file.isDirectory() ? AndroidDataUtil.getAndroidDataChildrenCount(getContext(), file.getPath()) : 0);
                        array.add(fileBean);
                    }
                    if (!array.isEmpty()) {
                        data.put("code", 0);
                        data.put("message", "读取成功");
                        data.put("data", array);
                    } else {
                        data.put("code", 1);
                        data.put("message", "读取失败：无法读取到数据");
                        data.put("data", array);
                    }
                }
            } else {
                File file = new File(path);
                if (file.exists()) {
                    if (deep) {
                        // For plain paths, deep listing is delegated to UriUtils.getFile.
                        List<FileBean> array = UriUtils.getFile(getContext(), file);
                        if (!array.isEmpty()) {
                            data.put("code", 0);
                            data.put("message", "读取成功");
                            data.put("data", array);
                        } else {
                            data.put("code", 1);
                            data.put("message", "读取失败：无法读取到数据");
                            data.put("data", array);
                        }
                    } else {
                        File[] files = file.listFiles();
                        List<FileBean> array = new ArrayList<>();
                        // A null listFiles result is swapped for an empty array, so an unreadable
                        // directory falls through to code 1.
                        for (File childFile : files == null ? new File[0] : files) {
                            FileBean fileBean = new FileBean();
                            fileBean.setName(childFile.getName());
                            fileBean.setPath(childFile.getPath());
                            fileBean.setIsFile(childFile.isFile());
                            fileBean.setIsDirectory(childFile.isDirectory());
                            fileBean.setLastModified(FileUtil.getFormatFileDate(childFile.lastModified()));
                            fileBean.setLength(childFile.isDirectory() ? "" : FileUtil.getFileSize(childFile.length()));
                            fileBean.setOriginalLength(childFile.isDirectory() ? "" : (childFile.length() + ""));
                            // requireNonNull throws if a subdirectory cannot be listed, and the
                            // catch below then reports code 1 for the whole call.
                            fileBean.setChildCount(childFile.isDirectory() ? Objects.requireNonNull(childFile.listFiles()).length : 0);
                            array.add(fileBean);
                        }
                        if (!array.isEmpty()) {
                            data.put("code", 0);
                            data.put("message", "读取成功");
                            data.put("data", array);
                        } else {
                            data.put("code", 1);
                            data.put("message", "读取失败：无法读取到数据");
                            data.put("data", array);
                        }
                    }
                } else {
                    data.put("code", 2);
                    data.put("message", "目录或文件不存在");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            data.put("code", 1);
            data.put("message", "读取失败：" + e.getLocalizedMessage());
        }
        jsCallback.invoke(data);
    }

    /**
     * Renames or moves a single entry with File.renameTo; only the old path must exist.
     */
    @JSMethod(uiThread = false)
    public void renameFile(JSONObject options, JSCallback jsCallback) {
        JSONObject data = new JSONObject();
        try {
            String oldPath = options.getString("oldPath");
            String newPath = options.getString("newPath");
            File file = new File(oldPath);
            File newFile = new File(newPath);
            if (file.exists()) {
                // renameTo signals failure by returning false rather than throwing, and that false
                // becomes code 1 (for example when the target already exists on some file systems
                // or lies on another volume).
                boolean result = file.renameTo(newFile);
                data.put("code", result ? 0 : 1);
                data.put("message", (result ? "重命名成功" : "重命名失败"));
            } else {
                data.put("code", 2);
                data.put("message", "目录或文件不存在");
            }
        } catch (Exception e) {
            e.printStackTrace();
            data.put("code", 1);
            data.put("message", "重命名失败：" + e.getLocalizedMessage());
        }
        jsCallback.invoke(data);
    }

    /**
     * Copies a file or directory into a destination folder, returning the helper's result object
     * as is.
     */
    @JSMethod(uiThread = false)
    public void copyFile(JSONObject options, JSCallback jsCallback) {
        JSONObject data = new JSONObject();
        try {
            String fromPath = options.getString("fromPath");
            String toPath = options.getString("toPath");
            File file = new File(fromPath);
            File toFile = new File(toPath);
            // toPath is always treated as a folder and is created before the source is checked, so
            // it can be left behind even when the source is missing.
            if (!toFile.exists()) {
                toFile.mkdirs();
            }
            if (file.exists()) {
                if (file.isDirectory()) {
                    // A directory lands under its own name inside the destination, so fromPath
                    // "/a/docs" and toPath "/b" copy to "/b/docs"; the helper's JSONObject
                    // replaces data wholesale.
                    data = FileUtils.copyDirectory(fromPath, toPath + "/" + file.getName());
                } else {
                    // For a single file, toPath is passed unchanged and FileUtils.copyFile decides
                    // the final file name inside it.
                    data = FileUtils.copyFile(fromPath, toPath);
                }
            } else {
                data.put("code", 2);
                data.put("message", "目录或文件不存在");
            }
        } catch (Exception e) {
            e.printStackTrace();
            data.put("code", 1);
            data.put("message", "复制失败：" + e.getLocalizedMessage());
        }
        jsCallback.invoke(data);
    }

    /**
     * Same contract as copyFile, but either side may lie in another app's Android/data folder and
     * is then reached through DocumentFile.
     */
    @JSMethod(uiThread = false)
    public void copyFileAdvanced(JSONObject options, JSCallback jsCallback) {
        JSONObject data = new JSONObject();
        try {
            String fromPath = options.getString("fromPath");
            String toPath = options.getString("toPath");
            // One trailing slash is stripped, so "/x/y/" becomes "/x/y"; the later
            // lastIndexOf("/") steps rely on this to find the real last segment.
            if (toPath.endsWith("/")) {
                toPath = toPath.substring(0, toPath.lastIndexOf("/"));
            }
            String prefix = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data";
            String privatePrefix = Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + getContext().getPackageName();
            boolean isR30From = fromPath.contains(prefix) && !fromPath.contains(privatePrefix);
            boolean isR30To = toPath.contains(prefix) && !toPath.contains(privatePrefix);
            // successTo stays true unless creating the destination folder fails.
            boolean successTo = true;
            if (isR30To) {
                DocumentFile toFile = DocumentFile.fromTreeUri(getContext(), Uri.parse(DocumentUtil.changeToUri(toPath))); //复制到
                // Only the last path segment is created under its parent, so
                // ".../other.pkg/files/new" needs ".../other.pkg/files" to exist; a deeper missing
                // chain is not built here.
                if (!toFile.exists()) { //不存在就创建
                    String newToPath = toPath.substring(0, toPath.lastIndexOf("/"));
                    DocumentFile toPathFile = DocumentFile.fromTreeUri(getContext(), Uri.parse(DocumentUtil.changeToUri(newToPath)));
                    DocumentFile newFile = toPathFile.createDirectory(toPath.substring(toPath.lastIndexOf("/") + 1));
                    // createDirectory returns null on failure, which turns into code 2 below.
                    if (newFile == null) {
                        successTo = false;
                    }
                }
            } else {
                File toFile = new File(toPath);
                if (!toFile.exists()) {
                    // For a plain destination, the mkdirs result decides whether the copy
                    // proceeds.
                    successTo = toFile.mkdirs();
                }
            }
            if (successTo) {
                if (isR30From) {
                    DocumentFile file = DocumentFile.fromTreeUri(getContext(), Uri.parse(DocumentUtil.changeToUri(fromPath)));
                    if (file.exists()) {
                        // The copy is delegated to UriUtils, which is told whether the destination
                        // also needs DocumentFile access; it returns one entry per item copied.
                        ArrayList<String> result = UriUtils.copyDocumentFile(getContext(), file, toPath, isR30To);
                        // A null entry anywhere in the result marks a failed item, so the whole
                        // call reports code 1 while still returning the list.
                        if (result.contains(null)) {
                            data.put("code", 1);
                            data.put("message", "复制失败");
                            data.put("data", result);
                        } else {
                            data.put("code", 0);
                            data.put("message", "复制成功");
                            data.put("data", result);
                        }
                    } else {
                        data.put("code", 2);
                        data.put("message", "目录或文件不存在：fromPath路径不存在");
                    }
                } else {
                    File file = new File(fromPath);
                    File toFile = new File(toPath);
                    // Repeats copyFile's plain-path logic, including the per-directory name
                    // suffix.
                    if (!toFile.exists()) {
                        toFile.mkdirs();
                    }
                    if (file.exists()) {
                        if (file.isDirectory()) {
                            data = FileUtils.copyDirectory(fromPath, toPath + "/" + file.getName());
                        } else {
                            data = FileUtils.copyFile(fromPath, toPath);
                        }
                    } else {
                        data.put("code", 2);
                        data.put("message", "目录或文件不存在：fromPath路径不存在");
                    }
                }
            } else {
                // Code 2 here means the destination could not be prepared, not that the source is
                // missing.
                data.put("code", 2);
                data.put("message", "目录或文件不存在：toPath路径不存在");
            }
        } catch (Exception e) {
            e.printStackTrace();
            data.put("code", 1);
            data.put("message", "复制失败：" + e.getLocalizedMessage());
        }
        jsCallback.invoke(data);
    }

    /**
     * Moves by copying and then deleting, so the source is removed only after the copy helper
     * reports code 0.
     */
    @JSMethod(uiThread = false)
    public void moveFile(JSONObject options, JSCallback jsCallback) {
        JSONObject data = new JSONObject();
        try {
            String fromPath = options.getString("fromPath");
            String toPath = options.getString("toPath");
            File file = new File(fromPath);
            File toFile = new File(toPath);
            // As in copyFile, toPath is treated as a folder and created up front.
            if (!toFile.exists()) {
                toFile.mkdirs();
            }
            if (file.exists()) {
                if (file.isDirectory()) {
                    JSONObject fileData = FileUtils.copyDirectory(fromPath, toPath + "/" + file.getName());
                    if (fileData.getIntValue("code") == 0) {
                        // File.delete removes only empty directories, so the source tree is first
                        // emptied through FileUtils.clearDirectory and only then deleted itself.
                        JSONObject fileData2 = FileUtils.clearDirectory(file, getContext());
                        if (fileData2.getIntValue("code") == 0) {
                            boolean result = file.delete();
                            data.put("code", result ? 0 : 1);
                            // Code 1 with this message means the copy exists at the destination
                            // while the source is still present.
                            data.put("message", (result ? "移动成功" : "移动失败：复制成功，删除失败"));
                        } else {
                            data.put("code", 1);
                            // Code 1 here means the copy succeeded but the source folder is only
                            // partly emptied, so data now exists in both places.
                            data.put("message", "移动成功，源目录清空失败：" + fileData2.getString("message"));
                        }
                    } else {
                        data.put("code", 1);
                        // When the copy fails, nothing is deleted and the helper's message is
                        // passed on.
                        data.put("message", "移动失败：" + fileData.getString("message") + "，未做删除操作");
                    }
                } else {
                    // A single file is copied into toPath and then removed from its original
                    // place.
                    JSONObject fileData = FileUtils.copyFile(fromPath, toPath);
                    if (fileData.getIntValue("code") == 0) {
                        boolean result = file.delete();
                        data.put("code", result ? 0 : 1);
                        data.put("message", (result ? "移动成功" : "移动失败：复制成功，删除失败"));
                    } else {
                        data.put("code", 1);
                        data.put("message", "移动失败：" + fileData.getString("message") + "，未做删除操作");
                    }
                }
            } else {
                data.put("code", 2);
                data.put("message", "目录或文件不存在");
            }
        } catch (Exception e) {
            e.printStackTrace();
            data.put("code", 1);
            data.put("message", "移动失败：" + e.getLocalizedMessage());
        }
        jsCallback.invoke(data);
    }

    /**
     * Deletes plain-path files and directories; Android/data paths of other apps are handled only
     * by deleteFileAdvanced.
     */
    @JSMethod(uiThread = false)
    public void deleteFile(JSONObject options, JSCallback jsCallback) {
        JSONObject data = new JSONObject();
        try {
            String path = options.getString("path");
            File file = new File(path);
            if (file.exists()) {
                if (file.isDirectory()) {
                    // The directory is emptied first because File.delete cannot remove a folder
                    // that still has children.
                    JSONObject fileData = FileUtils.clearDirectory(file, getContext());
                    if (fileData.getIntValue("code") == 0) {
                        boolean result = file.delete();
                        data.put("code", result ? 0 : 1);
                        data.put("message", (result ? "目录删除成功" : "目录删除失败"));
                    } else {
                        data.put("code", 1);
                        data.put("message", "目录清空失败：" + fileData.getString("message"));
                    }
                } else {
                    // Paths that FileUtils.isImage accepts are removed through
                    // FileUtils.deleteImage with the context instead of File.delete.
                    if (FileUtils.isImage(path)) { //图片特殊处理
                        boolean result = FileUtils.deleteImage(path, getContext());
                        data.put("code", result ? 0 : 1);
                        data.put("message", (result ? "图片删除成功" : "图片删除失败"));
                    } else {
                        boolean result = file.delete();
                        data.put("code", result ? 0 : 1);
                        data.put("message", (result ? "文件删除成功" : "文件删除失败"));
                    }
                }
            } else {
                data.put("code", 2);
                data.put("message", "目录或文件不存在");
            }
        } catch (Exception e) {
            e.printStackTrace();
            data.put("code", 1);
            data.put("message", "删除失败：" + e.getLocalizedMessage());
        }
        jsCallback.invoke(data);
    }

    /**
     * Same as deleteFile, with an extra route for other apps' Android/data paths.
     */
    @JSMethod(uiThread = false)
    public void deleteFileAdvanced(JSONObject options, JSCallback jsCallback) {
        JSONObject data = new JSONObject();
        try {
            String path = options.getString("path");
            String prefix = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data";
            String privatePrefix = Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + getContext().getPackageName();
            // Uses the same prefix test as getFileListAdvanced, so a path counts as foreign only
            // when it contains the Android/data fragment and not this app's own folder.
            boolean isR30 = path.contains(prefix) && !path.contains(privatePrefix);
            if (isR30) { //other apps' Android/data, accessed through SAF
                DocumentFile file = DocumentFile.fromTreeUri(getContext(), Uri.parse(DocumentUtil.changeToUri(path)));
                if (file.exists()) {
                    // UriUtils.deleteDocumentFile handles files and folders alike in this branch;
                    // no separate clearing step or image handling is applied.
                    boolean result = UriUtils.deleteDocumentFile(file);
                    data.put("code", result ? 0 : 1);
                    data.put("message", (result ? "文件删除成功" : "文件删除失败"));
                } else {
                    data.put("code", 2);
                    data.put("message", "目录或文件不存在");
                }
            } else {
                File file = new File(path);
                if (file.exists()) {
                    if (file.isDirectory()) {
                        JSONObject fileData = FileUtils.clearDirectory(file, getContext());
                        if (fileData.getIntValue("code") == 0) {
                            boolean result = file.delete();
                            data.put("code", result ? 0 : 1);
                            data.put("message", (result ? "目录删除成功" : "目录删除失败"));
                        } else {
                            data.put("code", 1);
                            data.put("message", "目录清空失败：" + fileData.getString("message"));
                        }
                    } else {
                        if (FileUtils.isImage(path)) { //图片特殊处理
                            boolean result = FileUtils.deleteImage(path, getContext());
                            data.put("code", result ? 0 : 1);
                            data.put("message", (result ? "图片删除成功" : "图片删除失败"));
                        } else {
                            boolean result = file.delete();
                            data.put("code", result ? 0 : 1);
                            data.put("message", (result ? "文件删除成功" : "文件删除失败"));
                        }
                    }
                } else {
                    data.put("code", 2);
                    data.put("message", "目录或文件不存在");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            data.put("code", 1);
            data.put("message", "删除失败：" + e.getLocalizedMessage());
        }
        jsCallback.invoke(data);
    }

    /**
     * Code 0 means only that ZipUtils.zipFolder returned without throwing; any exception,
     * including a missing source, becomes code 1.
     */
    @JSMethod(uiThread = false)
    public void compressFile(JSONObject options, JSCallback jsCallback) {
        JSONObject data = new JSONObject();
        try {
            ZipUtils.zipFolder(options.getString("path"), options.getString("zipFilePath"));
            data.put("code", 0);
            data.put("message", "压缩成功");
        } catch (Exception e) {
            e.printStackTrace();
            data.put("code", 1);
            data.put("message", "压缩失败：" + e.getLocalizedMessage());
        }
        jsCallback.invoke(data);
    }

    @JSMethod(uiThread = false)
    public void extractFile(JSONObject options, JSCallback jsCallback) {
        JSONObject data = new JSONObject();
        try {
            String zipFilePath = options.getString("zipFilePath");
            String dirPath = options.getString("dirPath");
            // "rename" is optional, and TextUtils.isEmpty treats a missing key and an empty string
            // the same, both choosing the two-argument overload.
            String rename = options.containsKey("rename") ? options.getString("rename") : null;
            if (TextUtils.isEmpty(rename)) {
                ZipUtils.unZipFolder(zipFilePath, dirPath);
            } else {
                ZipUtils.unZipFolder(zipFilePath, dirPath, rename);
            }
            data.put("code", 0);
            data.put("message", "解压成功");
        } catch (Exception e) {
            e.printStackTrace();
            data.put("code", 1);
            data.put("message", "解压失败：" + e.getLocalizedMessage());
        }
        jsCallback.invoke(data);
    }

    /**
     * Lists the activities that can view the given file, without launching any of them.
     */
    @JSMethod(uiThread = true)
    public void getOpenApps(JSONObject options, JSCallback jsCallback) {
        JSONObject data = new JSONObject();
        try {
            String filePath = options.getString("filePath");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // NEW_TASK lets the intent be started from a non-Activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The read grant lets the receiving app open the content URI built below.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                String authority = getContext().getPackageName() + ".provider";
                uri = FileProvider.getUriForFile(getContext(), authority, new File(filePath));
            } else {
                uri = Uri.fromFile(new File(filePath));
            }
            // The MIME type is derived from the file's type as FileUtils determines it from the
            // path, so the activity list depends on that mapping.
            intent.setDataAndType(uri, FileUtils.getMimeType(FileUtils.getFileType(filePath)));
            // Flag 0 returns every matching activity, not only the default one.
            List<ResolveInfo> infoList = getContext().getPackageManager().queryIntentActivities(intent, 0);
            List<ShareAppBean> appList = new ArrayList<>();
            for (ResolveInfo info : infoList) {
                // Each entry pairs the package with the activity class name, the same pair
                // openFile and shareFile accept in their app lists.
                ShareAppBean appBean = new ShareAppBean(info.activityInfo.packageName, info.activityInfo.name);
                appList.add(appBean);
            }
            data.put("code", 0);
            data.put("message", "获取成功");
            data.put("data", appList);
        } catch (Exception e) {
            e.printStackTrace();
            data.put("code", 1);
            data.put("message", "获取失败：" + e.getLocalizedMessage());
        }
        jsCallback.invoke(data);
    }

    /**
     * Opens the file either with a caller-chosen set of apps or with whatever the system picks.
     */
    @JSMethod(uiThread = true)
    public void openFile(JSONObject options, JSCallback jsCallback) {
        JSONObject data = new JSONObject();
        try {
            String filePath = options.getString("filePath");
            JSONArray array = options.containsKey("openApps") ? options.getJSONArray("openApps") : null;
            if (array != null && !array.isEmpty()) {
                List<Intent> intentList = new ArrayList<>();
                // Each item must carry "packageName" and "activityName", as produced by
                // getOpenApps.
                for (JSONObject item : array.toJavaList(JSONObject.class)) {
                    String packageName = item.getString("packageName");
                    String activityName = item.getString("activityName");
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Uri uri;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        String authority = getContext().getPackageName() + ".provider";
                        uri = FileProvider.getUriForFile(getContext(), authority, new File(filePath));
                    } else {
                        uri = Uri.fromFile(new File(filePath));
                    }
                    intent.setDataAndType(uri, FileUtils.getMimeType(FileUtils.getFileType(filePath)));
                    // setClassName pins the intent to exactly that activity.
                    intent.setClassName(packageName, activityName);
                    intentList.add(intent);
                }
                // The first app becomes the chooser's target and the rest are added as initial
                // intents, so apps [A, B, C] give a chooser for A with B and C listed first; the
                // non-empty check above keeps remove(0) from failing.
                Intent targetIntent = intentList.remove(0);
                Intent chooser = Intent.createChooser(targetIntent, "打开文件");
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[]{}));
                // Starting the chooser from the instance context relies on NEW_TASK being set on
                // the intents when the context is not an Activity.
                getContext().startActivity(chooser);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri uri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    String authority = getContext().getPackageName() + ".provider";
                    uri = FileProvider.getUriForFile(getContext(), authority, new File(filePath));
                } else {
                    uri = Uri.fromFile(new File(filePath));
                }
                intent.setDataAndType(uri, FileUtils.getMimeType(FileUtils.getFileType(filePath)));
                // Without a caller list the intent is started directly, so if nothing can handle
                // it an ActivityNotFoundException is caught and reported as code 1.
                getContext().startActivity(intent);
            }
            // Code 0 means an activity was launched, not that the file was actually opened.
            data.put("code", 0);
            data.put("message", "调用成功");
        } catch (Exception e) {
            e.printStackTrace();
            data.put("code", 1);
            data.put("message", "调用失败：" + e.getLocalizedMessage());
        }
        jsCallback.invoke(data);
    }

    /**
     * Like getOpenApps, but queries activities that accept ACTION_SEND with the file as a stream.
     */
    @JSMethod(uiThread = true)
    public void getShareApps(JSONObject options, JSCallback jsCallback) {
        JSONObject data = new JSONObject();
        try {
            String filePath = options.getString("filePath");
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                String authority = getContext().getPackageName() + ".provider";
                uri = FileProvider.getUriForFile(getContext(), authority, new File(filePath));
            } else {
                uri = Uri.fromFile(new File(filePath));
            }
            String type = FileUtils.getMimeType(FileUtils.getFileType(filePath));
            // The file travels as EXTRA_STREAM rather than as intent data, and setType supplies
            // the MIME type that share targets match on.
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setType(type);
            List<ResolveInfo> infoList = getContext().getPackageManager().queryIntentActivities(intent, 0);
            List<ShareAppBean> appList = new ArrayList<>();
            for (ResolveInfo info : infoList) {
                ShareAppBean appBean = new ShareAppBean(info.activityInfo.packageName, info.activityInfo.name);
                appList.add(appBean);
            }
            data.put("code", 0);
            data.put("message", "获取成功");
            data.put("data", appList);
        } catch (Exception e) {
            e.printStackTrace();
            data.put("code", 1);
            data.put("message", "获取失败：" + e.getLocalizedMessage());
        }
        jsCallback.invoke(data);
    }

    /**
     * Shares the file either with a caller-chosen set of apps or through the system chooser.
     */
    @JSMethod(uiThread = true)
    public void shareFile(JSONObject options, JSCallback jsCallback) {
        JSONObject data = new JSONObject();
        try {
            String filePath = options.getString("filePath");
            JSONArray array = options.containsKey("shareApps") ? options.getJSONArray("shareApps") : null;
            if (array != null && !array.isEmpty()) {
                List<Intent> intentList = new ArrayList<>();
                for (JSONObject item : array.toJavaList(JSONObject.class)) {
                    String packageName = item.getString("packageName");
                    String activityName = item.getString("activityName");
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Uri uri;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        String authority = getContext().getPackageName() + ".provider";
                        uri = FileProvider.getUriForFile(getContext(), authority, new File(filePath));
                    } else {
                        uri = Uri.fromFile(new File(filePath));
                    }
                    String type = FileUtils.getMimeType(FileUtils.getFileType(filePath));
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    intent.setType(type);
                    intent.setClassName(packageName, activityName);
                    intentList.add(intent);
                }
                // Same ordering as openFile: the first listed app is the target and the others are
                // shown as initial choices.
                Intent targetIntent = intentList.remove(0);
                Intent chooser = Intent.createChooser(targetIntent, "分享文件");
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[]{}));
                getContext().startActivity(chooser);
            } else {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri uri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    String authority = getContext().getPackageName() + ".provider";
                    uri = FileProvider.getUriForFile(getContext(), authority, new File(filePath));
                } else {
                    uri = Uri.fromFile(new File(filePath));
                }
                String type = FileUtils.getMimeType(FileUtils.getFileType(filePath));
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.setType(type);
                // Unlike openFile's fallback, the share fallback always goes through a chooser.
                getContext().startActivity(Intent.createChooser(intent, "分享文件"));
            }
            data.put("code", 0);
            data.put("message", "调用成功");
        } catch (Exception e) {
            e.printStackTrace();
            data.put("code", 1);
            data.put("message", "调用失败：" + e.getLocalizedMessage());
        }
        jsCallback.invoke(data);
    }

    /**
     * Reads the whole file into memory and returns it as one Base64 string.
     */
    @JSMethod(uiThread = false)
    public void getBase64Data(JSONObject options, JSCallback jsCallback) {
        JSONObject data = new JSONObject();
        try {
            String filePath = options.getString("filePath");
            byte[] buffer;
            try (InputStream inputStream = new FileInputStream(filePath)) {
                // The buffer is sized by available() on the freshly opened stream and filled with
                // a single read.
                buffer = new byte[inputStream.available()];
                inputStream.read(buffer);
            }
            // The basic encoder adds no line breaks and pads to a multiple of four characters, so
            // a 10-byte file becomes ceil(10/3)*4 = 16 characters.
            String base64 = Base64.getEncoder().encodeToString(buffer);
            data.put("code", 0);
            data.put("message", "转换成功");
            data.put("data", base64);
        } catch (Exception e) {
            e.printStackTrace();
            data.put("code", 1);
            data.put("message", "转换失败：" + e.getLocalizedMessage());
        }
        jsCallback.invoke(data);
    }

    /**
     * Writes Base64 text back to a file, the reverse of getBase64Data.
     */
    @JSMethod(uiThread = false)
    public void saveBase64Data(JSONObject options, JSCallback jsCallback) {
        JSONObject data = new JSONObject();
        try {
            String base64Data = options.getString("base64Data");
            String filePath = options.getString("filePath");
            // The basic decoder throws IllegalArgumentException on characters outside the Base64
            // alphabet, including line breaks or a "data:...;base64," prefix, and that exception
            // is caught as code 1.
            byte[] buffer = Base64.getDecoder().decode(base64Data);
            for (int i = 0; i < buffer.length; ++i) {
                if (buffer[i] < 0)
                    buffer[i] += 256;
            }
            // FileOutputStream creates or truncates the file but not its parent folders, so a
            // missing parent ends as FileNotFoundException and code 1.
            try (OutputStream outputStream = new FileOutputStream(filePath)) {
                outputStream.write(buffer);
                outputStream.flush();
            }
            data.put("code", 0);
            data.put("message", "转换成功");
        } catch (Exception e) {
            e.printStackTrace();
            data.put("code", 1);
            data.put("message", "转换失败：" + e.getLocalizedMessage());
        }
        jsCallback.invoke(data);
    }

    /**
     * Launches the system folder picker positioned at the given path.
     */
    @JSMethod(uiThread = true)
    public void openDirectoryBySAF(JSONObject options, JSCallback jsCallback) {
        JSONObject data = new JSONObject();
        try {
            String dirPath = options.getString("dirPath");
            // FileUtils.changeToUri turns the file path into the URI string used as the picker's
            // starting location.
            Uri uri = Uri.parse(FileUtils.changeToUri(dirPath));
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            // Read, write, persistable and prefix grant flags are added to the intent.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
            // EXTRA_INITIAL_URI exists only from API 26; on older devices the picker opens at its
            // default location.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
            }
            // The picker is started with startActivity, not for a result, so the folder the user
            // picks is never delivered back here and code 0 reports only the launch.
            getContext().startActivity(intent);
            data.put("code", 0);
            data.put("message", "打开成功");
        } catch (Exception e) {
            e.printStackTrace();
            data.put("code", 1);
            data.put("message", "打开失败：" + e.getLocalizedMessage());
        }
        jsCallback.invoke(data);
    }

    /**
     * Maps a numeric "type" to a well-known storage path.
     */
    @JSMethod(uiThread = false)
    public void getPublicPath(JSONObject options, JSCallback jsCallback) {
        JSONObject data = new JSONObject();
        try {
            // A missing "type" means 0, the external storage root.
            int type = options.containsKey("type") ? options.getIntValue("type") : 0;
            String path = "";
            switch (type) {
                case 0:
                    path = Environment.getExternalStorageDirectory().getPath();
                    break;
                case 1:
                    // Type 1 builds the same string as privatePrefix in the Advanced methods, so
                    // paths under it are handled there with java.io.File.
                    path = Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + getContext().getPackageName();
                    break;
                case 2:
                    path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getPath();
                    break;
                case 3:
                    path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
                    break;
                case 4:
                    path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath();
                    break;
                case 5:
                    path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath();
                    break;
                case 6:
                    path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getPath();
                    break;
                case 7:
                    path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath();
                    break;
                case 8:
                    // Type 8 returns whatever ReadUDiskUtil.searchPath finds.
                    path = ReadUDiskUtil.searchPath();
                    break;
            }
            // An unmatched type leaves the path as an empty string and still reports code 0.
            data.put("code", 0);
            data.put("message", "获取成功");
            data.put("data", path);
        } catch (Exception e) {
            e.printStackTrace();
            data.put("code", 1);
            data.put("message", "获取失败：" + e.getLocalizedMessage());
        }
        jsCallback.invoke(data);
    }

    /**
     * Context of the hosting Weex instance; the permission methods cast it to Activity, and the
     * other methods use it for package name, content resolver and activity starts.
     */
    private Context getContext() {
        return mWXSDKInstance.getContext();
    }

    /**
     * Nothing to release, since the module holds no open resources.
     */
    @Override
    public void destroy() {
        //Nothing to do
    }

}
