package com.talrabex.uniplugin_file;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.Settings;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.externalstorage.ExternalStorageProvider;
import com.example.viewer.ViewerApp;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The uni-app host's part for one page: reads package.json, creates the module registered there on the page's
 * WXSDKInstance, calls its @JSMethod methods by name, and answers each activity started for a result as a user
 * who grants it (the document-tree picker with the tree it was opened at), through the module's onActivityResult.
 * The all-files access settings screen sets no result, as Android's does: the user's grant shows only in the setting.
 */
public class UniAppHost {

    public final Activity activity;
    public final WXModule module;
    /** Every activity the module started, in order. */
    public final List<Intent> started = new ArrayList<>();

    public UniAppHost(File storage) throws Exception {
        storage.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
        ShadowEnvironment.addExternalDir("emulated");
        activity = Robolectric.setupActivity(Activity.class);
        setAllFilesAccess(AppOpsManager.MODE_ERRORED);
        ExternalStorageProvider.install(activity);
        ViewerApp.install(activity);
        JSONObject plugin = JSON.parseObject(new String(Files.readAllBytes(Paths.get("package.json")), "UTF-8"))
                .getJSONObject("_dp_nativeplugin").getJSONObject("android").getJSONArray("plugins").getJSONObject(0);
        module = (WXModule) Class.forName(plugin.getString("class")).getDeclaredConstructor().newInstance();
        module.mWXSDKInstance = new WXSDKInstance(activity);
    }

    /** Calls the method as the page does and returns what its callback got, as fastjson writes it (null: no answer). */
    public String call(String name, JSONObject options) throws Exception {
        List<Object> answers = new ArrayList<>();
        JSCallback callback = answers::add;
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(JSMethod.class)) {
                if (method.getParameterCount() == 1) {
                    method.invoke(module, callback);
                } else {
                    method.invoke(module, options == null ? new JSONObject() : options, callback);
                }
            }
        }
        ShadowActivity shadow = shadowOf(activity);
        for (Intent intent; (intent = shadow.getNextStartedActivity()) != null; ) {
            started.add(intent);
        }
        for (ShadowActivity.IntentForResult request; (request = shadow.getNextStartedActivityForResult()) != null; ) {
            Intent result = new Intent();
            int resultCode = Activity.RESULT_OK;
            if (Intent.ACTION_OPEN_DOCUMENT_TREE.equals(request.intent.getAction())) {
                result.setData(request.intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.class));
            } else if (Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION.equals(request.intent.getAction())) {
                setAllFilesAccess(AppOpsManager.MODE_ALLOWED);
                resultCode = Activity.RESULT_CANCELED;
            }
            module.onActivityResult(request.requestCode, resultCode, result);
        }
        return answers.isEmpty() ? null : JSON.toJSONString(answers.get(answers.size() - 1));
    }

    /** The device's all-files access setting for this app: off until the user grants it on the settings screen. */
    private void setAllFilesAccess(int mode) {
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_MANAGE_EXTERNAL_STORAGE,
                activity.getApplicationInfo().uid, activity.getPackageName(), mode);
    }
}
