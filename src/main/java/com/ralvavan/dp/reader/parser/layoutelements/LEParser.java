package com.ralvavan.dp.reader.parser.layoutelements;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.LayoutElementDescription;

import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler of one layout element of a document. The document parser creates it on the
 * element's opening tag, calls {@link #getLayoutElementDescription()} once, then hands it every
 * event up to and including the element's closing tag.
 */
public abstract class LEParser<T extends LayoutElementDescription> extends DefaultHandler
{
    protected T _layoutElementDescription;
    protected AVEDocument _aveDocument;

    public LEParser(AVEDocument aveDocument)
    {
        _aveDocument = aveDocument;
    }

    /**
     * The description being built; created on the first call.
     */
    public abstract T getLayoutElementDescription();

    /**
     * True while the events belong to a layout element nested in this one.
     */
    public boolean isParsingChildLayoutElement()
    {
        return false;
    }
}
