/*
 * Holds the data of one bookmark or note behind IAnnotation. Its fields are package-visible, so
 * AnnotationsManager fills them directly when it creates annotations and converts them to and from
 * stored records, while code outside the package reaches them only through the interface. Identity
 * is the id alone, which lets the manager's id-keyed map treat any object with the same id as the
 * same annotation.
 */
package com.ralvavan.dp.reader.model.annotations;

import com.ralvavan.dp.reader.model.locations.ReaderLocation;

import java.util.Map;

/**
 * The annotation kept by {@link AnnotationsManager}. Two annotations are equal when their ids
 * are.
 */
class Annotation implements IAnnotation
{
    String _id;
    Type _type;
    ReaderLocation _location;
    String _title;
    String _text;
    String _note;
    int _color;
    long _creationDate;
    long _modificationDate;
    Map<String, String> _metadata;

    Annotation(String id, Type type, ReaderLocation location, long creationDate)
    {
        _id = id;
        _type = type;
        _location = location;
        _creationDate = creationDate;
        // A new annotation starts with both dates equal. The manager moves the modification date
        // forward when an already kept annotation is saved again.
        _modificationDate = creationDate;
    }

    @Override
    public String getId()
    {
        return _id;
    }

    @Override
    public Type getType()
    {
        return _type;
    }

    @Override
    public ReaderLocation getLocation()
    {
        return _location;
    }

    @Override
    public String getTitle()
    {
        return _title;
    }

    @Override
    public void setTitle(String title)
    {
        _title = title;
    }

    @Override
    public String getText()
    {
        // Notes created by the manager keep their text in _note, so this returns the note until
        // setText gives a separate text.
        return _text != null ? _text : _note;
    }

    @Override
    public void setText(String text)
    {
        _text = text;
    }

    @Override
    public void setNote(String note)
    {
        _note = note;
    }

    @Override
    public int getColor()
    {
        return _color;
    }

    @Override
    public void setColor(int color)
    {
        _color = color;
    }

    @Override
    public long getCreationDate()
    {
        return _creationDate;
    }

    @Override
    public long getModificationDate()
    {
        return _modificationDate;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof Annotation && _id.equals(((Annotation) o)._id);
    }

    @Override
    public int hashCode()
    {
        return _id.hashCode();
    }
}
