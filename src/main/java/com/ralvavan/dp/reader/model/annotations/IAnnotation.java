package com.ralvavan.dp.reader.model.annotations;

import com.ralvavan.dp.reader.model.locations.ReaderLocation;

/**
 * An annotation of a document kept by the {@link AnnotationsManager}: a bookmark, a note or a
 * marking, at a reader location.
 */
public interface IAnnotation
{
    enum Type
    {
        NONE,
        HIGHLIGHT,
        UNDERLINE,
        CROSS_OUT,
        BOOKMARK,
        NOTE,
        RECT
    }

    String getId();

    Type getType();

    ReaderLocation getLocation();

    String getTitle();

    void setTitle(String title);

    /**
     * The text of the annotation; for a note that keeps its text as the note, the note.
     */
    String getText();

    void setText(String text);

    void setNote(String note);

    int getColor();

    void setColor(int color);

    /**
     * Creation time, milliseconds since the epoch.
     */
    long getCreationDate();

    /**
     * Time of the last save, milliseconds since the epoch.
     */
    long getModificationDate();
}
