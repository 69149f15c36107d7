package com.ralvavan.dp.connection.annotation.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the {@link AnnotationData} of the application from its metadata.
 */
public final class AnnotationDataFactory {

    private static final String ANNOTATION_KEY = "annotation";

    private AnnotationDataFactory() {
    }

    /**
     * @param metadata the application metadata (a JSON object), may be null
     * @return the annotation settings, null when the metadata holds no "annotation" object
     */
    public static AnnotationData createAnnotationData(String metadata) {
        if (TextUtils.isEmpty(metadata)) {
            return null;
        }
        try {
            JSONObject annotation = new JSONObject(metadata).optJSONObject(ANNOTATION_KEY);
            return annotation != null ? new AnnotationData(annotation.toString()) : null;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
