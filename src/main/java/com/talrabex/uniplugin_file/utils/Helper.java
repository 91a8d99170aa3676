/*
 * Formats a date with the given pattern in the device's default locale, building a new
 * SimpleDateFormat on each call.
 */
package com.talrabex.uniplugin_file.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Helper {

    public static String formatDate(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }
}
