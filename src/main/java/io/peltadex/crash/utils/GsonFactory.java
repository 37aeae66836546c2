/*
 * Builds Gson instances that read and write dates with a fixed or caller-given pattern and map
 * camelCase Java fields to lower-case, underscore-separated JSON keys.
 */
package io.peltadex.crash.utils;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class GsonFactory {
    private static final String REMOTE_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static Gson create() {
        return create(REMOTE_DATE_FORMAT);
    }

    public static Gson create(String dateFormat) {
        return new GsonBuilder()
                .setDateFormat(dateFormat)
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();
    }
}
