package com.ralvavan.dp.reader.model;

import java.io.Serializable;

/**
 * A named text style of the document, which layout elements name by its id.
 */
public class TextStyle implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String _id;

    public TextStyle(String id)
    {
        _id = id;
    }

    public String getId()
    {
        return _id;
    }
}
