/*
 * Formats file times and sizes for display.
 */
package com.talrabex.uniplugin_file.utils;

import java.util.Date;
import java.util.Locale;

public class FileUtil {

    public static String getFormatFileDate(long time) {
        // The date text uses the device's default locale through Helper.
        return Helper.formatDate(new Date(time), "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * 可读的文件大小，如 512B、1.50KB、2.00MB
     */
    public static String getFileSize(long size) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double value = size;
        int unit = 0;
        // Divides by 1024 until the value is under 1024 or the unit is TB: 2048 gives 2.00KB,
        // while 512 stays 512B with no decimals.
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return unit == 0 ? size + units[0] : String.format(Locale.US, "%.2f%s", value, units[unit]);
    }
}
