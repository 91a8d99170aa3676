// Stand-in for one app installed on the device, with an activity that views (ACTION_VIEW) and receives
// (ACTION_SEND) files of any type. install() registers it with Robolectric's package manager.
package com.example.viewer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.shadows.ShadowPackageManager;

import static org.robolectric.Shadows.shadowOf;

public class ViewerApp {

    public static final ComponentName ACTIVITY = new ComponentName("com.example.viewer", "com.example.viewer.ViewerActivity");

    public static void install(Context context) throws IntentFilter.MalformedMimeTypeException {
        ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
        packageManager.addActivityIfNotPresent(ACTIVITY);
        for (String action : new String[]{Intent.ACTION_VIEW, Intent.ACTION_SEND}) {
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataType("*/*");
            packageManager.addIntentFilterForActivity(ACTIVITY, filter);
        }
    }
}
