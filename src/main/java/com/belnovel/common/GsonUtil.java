package com.belnovel.common;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * The one Gson that reads the bundled peripheral lists: only fields marked {@code @Expose} are read or written,
 * under their {@code @SerializedName}.
 */
public final class GsonUtil {

    private static final Gson INSTANCE = new GsonBuilder()
            .excludeFieldsWithoutExposeAnnotation()
            .create();

    private GsonUtil() {
    }

    public static Gson getInstance() {

        return INSTANCE;
    }
}
