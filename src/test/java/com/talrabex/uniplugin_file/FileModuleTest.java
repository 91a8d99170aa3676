/*
 * Robolectric tests that drive the plugin's methods by name through UniAppHost, with a temporary
 * folder as the storage root. They check files on disk, MediaStore rows and the intents the host
 * records. Each call passes its options as JSON text in which ~ is replaced by that folder's path.
 * Each answer comes back as JSON with a code field, where 0 means success and the failures checked
 * are 1 or 2 depending on the method.
 */
package com.talrabex.uniplugin_file;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.example.viewer.ViewerApp;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FileModuleTest {

    /**
     * A fresh folder per test, so files written by one test do not leak into another.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private UniAppHost host;
    private String sd;

    @Before
    public void setUp() throws Exception {
        // The host gets the temporary root, and sd keeps its path for building expected paths.
        host = new UniAppHost(temp.getRoot());
        sd = temp.getRoot().getPath();
    }

    /** Calls the method with the options, ~ standing for the storage folder. */
    private JSONObject call(String name, String options, Object... values) throws Exception {
        // The ~ replacement runs before String.format, so a ~ inside a value passed through %s
        // stays as it is; for example, with sd /tmp/x, {path:'~/dir'} becomes {path:'/tmp/x/dir'}.
        // The option strings use unquoted keys and single quotes, which JSON.parseObject accepts
        // here.
        return JSON.parseObject(host.call(name, JSON.parseObject(String.format(options.replace("~", sd), values))));
    }

    private int code(String name, String options, Object... values) throws Exception {
        return call(name, options, values).getIntValue("code");
    }

    private File write(String path, String text) throws Exception {
        File file = new File(sd, path);
        // Creates missing parent folders, so tests can write nested paths in one call.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(sd, path).toPath()), StandardCharsets.UTF_8);
    }

    private static List<String> names(JSONObject answer) {
        List<String> names = new ArrayList<>();
        for (Object item : answer.getJSONArray("data")) {
            names.add(((JSONObject) item).getString("name"));
        }
        // Sorted, so the assertions do not depend on listing order.
        names.sort(null);
        return names;
    }

    private static JSONObject bean(JSONObject answer, String name) {
        for (Object item : answer.getJSONArray("data")) {
            if (((JSONObject) item).getString("name").equals(name)) {
                return (JSONObject) item;
            }
        }
        // Fails the test with the whole answer in the message when the name is absent.
        throw new AssertionError(name + " not in " + answer);
    }

    private Intent lastStarted() {
        // The most recent intent in host.started; tests also compare host.started.size() to show
        // that a second call started nothing new.
        return host.started.get(host.started.size() - 1);
    }

    @Test
    public void androidDataPermissionOpensPickerKeepsGrantThenAnswersAtOnce() throws Exception {
        assertTrue(call("checkAndroidDataPermission", "{}").getBooleanValue("hasPermission"));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, lastStarted().getAction());
        // The initial URI must name the Android/data tree, the same document ID
        // DocumentUtil.isGrant looks for.
        assertEquals("primary:Android/data", DocumentsContract.getTreeDocumentId(
                lastStarted().getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.class)));
        assertEquals(1, host.activity.getContentResolver().getPersistedUriPermissions().size());

        assertTrue(call("checkAndroidDataPermission", "{}").getBooleanValue("hasPermission"));
        assertEquals(1, host.started.size());
    }

    @Test
    public void fileManagePermissionOpensSettingsScreenThenAnswersAtOnce() throws Exception {
        assertTrue(call("getFileManagePermission", "{}").getBooleanValue("hasPermission"));
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, lastStarted().getAction());
        // The settings screen is opened for this package, passed as a package: data URI.
        assertEquals("package:com.talrabex.uniplugin_file", lastStarted().getDataString());

        assertTrue(call("getFileManagePermission", "{}").getBooleanValue("hasPermission"));
        assertEquals(1, host.started.size());
    }

    @Test
    public void createDirectoryThenAlreadyThere() throws Exception {
        assertEquals(0, code("createDirectory", "{dirPath:'~/a/b'}"));
        assertTrue(new File(sd, "a/b").isDirectory());
        // Creating a directory that already exists answers code 2 instead of 0.
        assertEquals(2, code("createDirectory", "{dirPath:'~/a/b'}"));
    }

    @Test
    public void createTxtFileWritesAndAppends() throws Exception {
        // The format fills in the message and the append flag; the third call omits append and
        // overwrites the file.
        String options = "{dirPath:'~/notes', fileName:'log', messages:['%s'], append:%s}";
        assertEquals(0, code("createTxtFile", options, "one", false));
        call("createTxtFile", options, "two", true);
        // Each message is written followed by two newlines, and the second call appended rather
        // than replaced.
        assertEquals("one\n\ntwo\n\n", read("notes/log.txt"));
        assertEquals(0, code("createTxtFile", "{dirPath:'~/notes', fileName:'log', messages:['three']}"));
        assertEquals("three\n\n", read("notes/log.txt"));
    }

    @Test
    public void getFileListOfFolderOrOfFilesFolder() throws Exception {
        write("dir/a.txt", "12345");
        new File(sd, "dir/sub").mkdirs();
        JSONObject answer = call("getFileList", "{path:'~/dir'}");
        assertEquals(Arrays.asList("a.txt", "sub"), names(answer));
        JSONObject file = bean(answer, "a.txt");
        assertEquals("5B", file.getString("length"));
        assertEquals(5, file.getIntValue("originalLength"));
        assertTrue(file.getBooleanValue("isFile"));
        // Passing a file lists its parent folder, which gives the same names.
        assertEquals(names(answer), names(call("getFileList", "{path:'~/dir/a.txt'}")));
        assertEquals(2, code("getFileList", "{path:'~/none'}"));
    }

    @Test
    public void getFileListAdvancedOneLevelAndDeep() throws Exception {
        write("dir/sub/b.txt", "x");
        // 2048 bytes divide once by 1024, giving 2.00KB through FileUtil.getFileSize.
        write("dir/a.txt", "x".repeat(2048));
        JSONObject one = call("getFileListAdvanced", "{path:'~/dir'}");
        assertEquals(Arrays.asList("a.txt", "sub"), names(one));
        assertEquals("2.00KB", bean(one, "a.txt").getString("length"));
        assertEquals("", bean(one, "sub").getString("length"));
        // childCount counts the direct children of sub, here b.txt alone.
        assertEquals(1, bean(one, "sub").getIntValue("childCount"));
        // deep:true adds descendants to the same flat list, so b.txt appears beside its folder.
        assertEquals(Arrays.asList("a.txt", "b.txt", "sub"), names(call("getFileListAdvanced", "{path:'~/dir', deep:true}")));
        new File(sd, "empty").mkdirs();
        // An empty folder answers 1, unlike a missing one, which answers 2.
        assertEquals(1, code("getFileListAdvanced", "{path:'~/empty'}"));
        assertEquals(2, code("getFileListAdvanced", "{path:'~/none'}"));
    }

    @Test
    public void getFileListAdvancedReadsAnotherAppsDataThroughSaf() throws Exception {
        // Another app's folder is written with plain File access, then read back through the
        // plugin's SAF path for Android/data.
        write("Android/data/com.other/files/a.txt", "abc");
        JSONObject one = call("getFileListAdvanced", "{path:'~/Android/data/com.other'}");
        assertEquals(Arrays.asList("files"), names(one));
        assertEquals(1, bean(one, "files").getIntValue("childCount"));
        JSONObject deep = call("getFileListAdvanced", "{path:'~/Android/data/com.other', deep:true}");
        assertEquals(Arrays.asList("a.txt", "files"), names(deep));
        // Deep SAF listings carry storage paths rebuilt from document IDs, not content URIs.
        assertTrue(deep.toJSONString().contains(sd + "/Android/data/com.other/files/a.txt"));
        assertEquals(2, code("getFileListAdvanced", "{path:'~/Android/data/none', deep:true}"));
    }

    @Test
    public void renameFile() throws Exception {
        write("a.txt", "a");
        assertEquals(0, code("renameFile", "{oldPath:'~/a.txt', newPath:'~/b.txt'}"));
        assertEquals("a", read("b.txt"));
        // The source is gone after the rename, so renaming it again answers 2.
        assertEquals(2, code("renameFile", "{oldPath:'~/a.txt', newPath:'~/c.txt'}"));
    }

    @Test
    public void copyFileCopiesFolderOrFileIntoFolder() throws Exception {
        write("dir/sub/b.txt", "b");
        write("a.txt", "a");
        // Copying a folder places it inside toPath under its own name.
        assertEquals(0, code("copyFile", "{fromPath:'~/dir', toPath:'~/to'}"));
        assertEquals("b", read("to/dir/sub/b.txt"));
        assertEquals(0, code("copyFile", "{fromPath:'~/a.txt', toPath:'~/to'}"));
        assertEquals("a", read("to/a.txt"));
        assertEquals(2, code("copyFile", "{fromPath:'~/none', toPath:'~/to'}"));
    }

    @Test
    public void copyFileAdvancedFromAndToAnotherAppsData() throws Exception {
        write("Android/data/com.other/files/sub/a.txt", "a");
        JSONObject from = call("copyFileAdvanced", "{fromPath:'~/Android/data/com.other/files', toPath:'~/Download/'}");
        assertEquals(0, from.getIntValue("code"));
        // One entry per copied item: files, sub and a.txt.
        assertEquals(3, from.getJSONArray("data").size());
        assertEquals("a", read("Download/files/sub/a.txt"));

        write("b.txt", "b");
        // The reverse direction: a plain file copied into another app's data folder.
        call("copyFileAdvanced", "{fromPath:'~/b.txt', toPath:'~/Android/data/com.other/files'}");
        assertEquals("b", read("Android/data/com.other/files/b.txt"));

        // Both ends lie under Android/data, and the copy includes the b.txt added just before.
        JSONObject both = call("copyFileAdvanced", "{fromPath:'~/Android/data/com.other/files', toPath:'~/Android/data/com.third'}");
        assertEquals(0, both.getIntValue("code"));
        assertEquals("a", read("Android/data/com.third/files/sub/a.txt"));
        assertEquals("b", read("Android/data/com.third/files/b.txt"));

        assertEquals(2, code("copyFileAdvanced", "{fromPath:'~/Android/data/none', toPath:'~/x'}"));
        // A target folder that does not exist under Android/data answers 2 rather than being
        // created.
        assertEquals(2, code("copyFileAdvanced", "{fromPath:'~/b.txt', toPath:'~/Android/data/none/deeper'}"));
    }

    @Test
    public void moveFileCopiesThenDeletesSource() throws Exception {
        write("dir/sub/a.txt", "a");
        write("b.txt", "b");
        assertEquals(0, code("moveFile", "{fromPath:'~/dir', toPath:'~/to'}"));
        assertEquals(0, code("moveFile", "{fromPath:'~/b.txt', toPath:'~/to'}"));
        assertEquals("a", read("to/dir/sub/a.txt"));
        assertEquals("b", read("to/b.txt"));
        // A move copies and then deletes, so both sources must be gone.
        assertFalse(new File(sd, "dir").exists() || new File(sd, "b.txt").exists());
        // The moved folder no longer exists, so moving it again answers 2.
        assertEquals(2, code("moveFile", "{fromPath:'~/dir', toPath:'~/to'}"));
    }

    @Test
    public void deleteFileRemovesFolderImageAndFile() throws Exception {
        ContentResolver resolver = host.activity.getContentResolver();
        String image = null;
        // Each image row is inserted into MediaStore first, and the file is then written at the
        // DATA path MediaStore reports, so row and file match; image ends as the one directly in
        // Pictures.
        for (String folder : new String[]{"Pictures/dir", "Pictures"}) { // images in MediaStore, where it puts them
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.RELATIVE_PATH, folder);
            values.put(MediaStore.Images.Media.DISPLAY_NAME, "photo.jpg");
            Uri row = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            try (Cursor cursor = resolver.query(row, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
                cursor.moveToFirst();
                // The sd prefix is stripped because write takes a path relative to it.
                image = write(cursor.getString(0).substring(sd.length()), "p").getPath();
            }
        }
        // Deletes a folder that holds an image, a lone image and a plain file, each by its
        // absolute path.
        for (String path : new String[]{sd + "/Pictures/dir", image, write("a.txt", "a").getPath()}) {
            assertEquals(path, 0, code("deleteFile", "{path:'%s'}", path));
            assertFalse(new File(path).exists());
        }
        try (Cursor rows = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            // Both MediaStore rows must be gone, including the one for the image inside the
            // deleted folder, which FileUtils.deleteImage matches on DATA.
            assertEquals(0, rows.getCount());
        }
        assertEquals(2, code("deleteFile", "{path:'~/a.txt'}"));
    }

    @Test
    public void deleteFileAdvancedRemovesAnotherAppsDataThroughSaf() throws Exception {
        write("Android/data/com.other/files/sub/a.txt", "a");
        write("own.txt", "a");
        // Another app's folder with a nested file is deleted whole; the same method then also
        // deletes an ordinary file outside Android/data.
        assertEquals(0, code("deleteFileAdvanced", "{path:'~/Android/data/com.other/files'}"));
        assertFalse(new File(sd, "Android/data/com.other/files").exists());
        assertEquals(2, code("deleteFileAdvanced", "{path:'~/Android/data/com.other/files'}"));
        assertEquals(0, code("deleteFileAdvanced", "{path:'~/own.txt'}"));
        assertFalse(new File(sd, "own.txt").exists());
    }

    @Test
    public void compressThenExtractWithAndWithoutRename() throws Exception {
        write("dir/sub/a.txt", "a");
        assertEquals(0, code("compressFile", "{path:'~/dir', zipFilePath:'~/d.zip'}"));
        assertEquals(0, code("extractFile", "{zipFilePath:'~/d.zip', dirPath:'~/out'}"));
        assertEquals("a", read("out/dir/sub/a.txt"));
        // rename replaces the top-level name dir, so sub/a.txt lands under out/new.
        assertEquals(0, code("extractFile", "{zipFilePath:'~/d.zip', dirPath:'~/out', rename:'new'}"));
        assertEquals("a", read("out/new/sub/a.txt"));
        // compressFile and extractFile report a missing input as 1, not the 2 used by the other
        // methods.
        assertEquals(1, code("compressFile", "{path:'~/none', zipFilePath:'~/n.zip'}"));
        // n.zip was never created because compression failed, so extraction fails too.
        assertEquals(1, code("extractFile", "{zipFilePath:'~/n.zip', dirPath:'~/out'}"));
    }

    @Test
    public void openFileViewsItOrOffersTheAppsGetOpenAppsFound() throws Exception {
        write("a.txt", "a");
        assertEquals(0, code("openFile", "{filePath:'~/a.txt'}"));
        Intent view = lastStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The MIME type comes from the .txt extension.
        assertEquals("text/plain", view.getType());
        // The content URI handed to the viewer must be readable through the resolver and give back
        // the file's bytes.
        assertEquals("a", new String(host.activity.getContentResolver().openInputStream(view.getData()).readAllBytes()));

        // The app list from getOpenApps is passed back as openApps, which turns the launch into a
        // chooser whose target names the ViewerApp activity and keeps the same data URI.
        String apps = JSON.toJSONString(call("getOpenApps", "{filePath:'~/a.txt'}").getJSONArray("data"));
        call("openFile", "{filePath:'~/a.txt', openApps:%s}", apps);
        Intent target = lastStarted().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_CHOOSER, lastStarted().getAction());
        assertEquals(ViewerApp.ACTIVITY, target.getComponent());
        assertEquals(view.getData(), target.getData());
    }

    @Test
    public void shareFileOffersAChooserOverAllOrTheAppsGetShareAppsFound() throws Exception {
        write("a.txt", "a");
        call("shareFile", "{filePath:'~/a.txt'}");
        // Without shareApps, the chooser wraps a plain ACTION_SEND that carries the file as
        // EXTRA_STREAM.
        Intent send = lastStarted().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("a", new String(host.activity.getContentResolver().openInputStream(stream).readAllBytes()));

        String apps = JSON.toJSONString(call("getShareApps", "{filePath:'~/a.txt'}").getJSONArray("data"));
        call("shareFile", "{filePath:'~/a.txt', shareApps:%s}", apps);
        Intent target = lastStarted().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(ViewerApp.ACTIVITY, target.getComponent());
        // Narrowing the chooser to the apps that were found keeps the same stream URI.
        assertEquals(stream, target.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
    }

    @Test
    public void base64RoundTrip() throws Exception {
        // Covers zero, negative and boundary byte values, so a signed-byte mix-up would show in
        // the round trip.
        byte[] bytes = {0, 1, -1, -128, 127, 'a'};
        Files.write(new File(sd, "in.bin").toPath(), bytes);
        JSONObject encoded = call("getBase64Data", "{filePath:'~/in.bin'}");
        assertEquals("AAH/gH9h", encoded.getString("data"));
        // The encoded text is fed back unchanged and must reproduce the original bytes exactly.
        assertEquals(0, code("saveBase64Data", "{base64Data:'%s', filePath:'~/out.bin'}", encoded.getString("data")));
        assertArrayEquals(bytes, Files.readAllBytes(new File(sd, "out.bin").toPath()));
        assertEquals(1, code("getBase64Data", "{filePath:'~/none'}"));
    }

    @Test
    public void openDirectoryBySafStartsTheTreePickerThere() throws Exception {
        assertEquals(0, code("openDirectoryBySAF", "{dirPath:'~/Download/sub'}"));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, lastStarted().getAction());
        // The initial URI is a document URI, not a tree URI, whose ID is primary: plus the path
        // relative to storage, as FileUtils.changeToUri builds it.
        assertEquals(DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Download/sub"),
                lastStarted().getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.class));
    }

    @Test
    public void getPublicPathOfEachType() throws Exception {
        // Types 0 to 7 map in order to the storage root, this app's Android/data folder,
        // Documents, Download, DCIM, Pictures, Movies and Music.
        String[] expected = {sd, sd + "/Android/data/com.talrabex.uniplugin_file", sd + "/Documents", sd + "/Download",
                sd + "/DCIM", sd + "/Pictures", sd + "/Movies", sd + "/Music"};
        for (int type = 0; type < expected.length; type++) {
            assertEquals(expected[type], call("getPublicPath", "{type:%s}", type).getString("data"));
        }
        String usb = call("getPublicPath", "{type:8}").getString("data");
        // Type 8 must match the first directory under /storage other than emulated and self, the
        // same rule ReadUDiskUtil.searchPath uses, or empty text when there is none.
        File[] volumes = new File("/storage").listFiles(f -> f.isDirectory() && !f.getName().equals("emulated") && !f.getName().equals("self"));
        assertEquals(volumes == null || volumes.length == 0 ? "" : volumes[0].getPath(), usb);
    }
}
