/*
 * Immutable pair naming an app's package and one of its activities, set in the constructor and
 * only read afterwards.
 */
package com.talrabex.uniplugin_file.bean;

public class ShareAppBean {

    private final String packageName;
    private final String activityName;

    public ShareAppBean(String packageName, String activityName) {
        this.packageName = packageName;
        this.activityName = activityName;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getActivityName() {
        return activityName;
    }
}
