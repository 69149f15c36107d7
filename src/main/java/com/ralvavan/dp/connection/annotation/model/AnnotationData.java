package com.ralvavan.dp.connection.annotation.model;

import java.io.Serializable;

/**
 * Annotation settings of the application, given by the "annotation" block of the application
 * metadata (a JSON object) and handed to the reader.
 */
public class AnnotationData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String _settings;

    /**
     * @param settings the JSON text of the annotation block
     */
    AnnotationData(String settings) {
        _settings = settings;
    }
}
