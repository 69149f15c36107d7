package com.ralvavan.dp.connection.education.model;

import java.io.Serializable;

/**
 * Education settings of the application, given by the "education" block of the application
 * metadata (a JSON object) and handed to the reader.
 */
public class EducationData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String _settings;

    /**
     * @param settings the JSON text of the education block
     */
    EducationData(String settings) {
        _settings = settings;
    }
}
