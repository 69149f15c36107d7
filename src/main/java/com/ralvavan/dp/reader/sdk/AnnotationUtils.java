package com.ralvavan.dp.reader.sdk;

/**
 * Names of the SDK annotation types, for logs.
 */
public class AnnotationUtils
{
    private static final String[] TYPE_NAMES = {"NONE", "HIGHLIGHT", "UNDERLINE", "CROSS_OUT", "BOOKMARK", "NOTE", "RECT"};

    /**
     * @return the name of an annotation type of {@link AnnotationService.Annotation#getType()}
     */
    public static String getStringFromSDKAnnotationType(int type)
    {
        return type >= 0 && type < TYPE_NAMES.length ? TYPE_NAMES[type] : "UNKNOWN(" + type + ")";
    }
}
