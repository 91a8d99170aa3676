/*
 * Returns the first directory under /storage other than emulated and self, so the listing order
 * decides when several exist; with no match the result is empty text.
 */
package com.talrabex.uniplugin_file.utils;

import java.io.File;

public class ReadUDiskUtil {

    /**
     * U盘挂载的位置：/storage下除emulated和self以外的卷，没有时为空
     */
    public static String searchPath() {
        File[] volumes = new File("/storage").listFiles();
        for (File volume : volumes == null ? new File[0] : volumes) {
            if (volume.isDirectory() && !volume.getName().equals("emulated") && !volume.getName().equals("self")) {
                return volume.getPath();
            }
        }
        return "";
    }
}
