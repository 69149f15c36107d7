package com.ralvavan.dp.reader.model;

import java.io.Serializable;

/**
 * A named text style of the document: font family, size in points, ARGB colour, weight, slant
 * and alignment ("left", "center", "right").
 */
public class TextStyle implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String _id;
    private String _fontFamily;
    private float _fontSize;
    private int _color;
    private boolean _bold;
    private boolean _italic;
    private String _alignment;

    public TextStyle(String id, String fontFamily, float fontSize, int color, boolean bold, boolean italic, String alignment)
    {
        _id = id;
        _fontFamily = fontFamily;
        _fontSize = fontSize;
        _color = color;
        _bold = bold;
        _italic = italic;
        _alignment = alignment;
    }

    public String getId()
    {
        return _id;
    }

    public String getFontFamily()
    {
        return _fontFamily;
    }

    public float getFontSize()
    {
        return _fontSize;
    }

    public int getColor()
    {
        return _color;
    }

    public boolean isBold()
    {
        return _bold;
    }

    public boolean isItalic()
    {
        return _italic;
    }

    public String getAlignment()
    {
        return _alignment;
    }
}
