package com.ralvavan.dp.connection.education.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the {@link EducationData} of the application from its metadata.
 */
public final class EducationDataFactory {

    private static final String EDUCATION_KEY = "education";

    private EducationDataFactory() {
    }

    /**
     * @param metadata the application metadata (a JSON object), may be null
     * @return the education settings, null when the metadata holds no "education" object
     */
    public static EducationData createEducationData(String metadata) {
        if (TextUtils.isEmpty(metadata)) {
            return null;
        }
        try {
            JSONObject education = new JSONObject(metadata).optJSONObject(EDUCATION_KEY);
            return education != null ? new EducationData(education.toString()) : null;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
