package com.ralvavan.dp.reader.parser.layoutelements;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.LayoutElementDescription;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler of one layout element of a document. The document parser creates it on the
 * element's opening tag, calls {@link #getLayoutElementDescription()} once, then hands it every
 * event up to and including the element's closing tag ({@link #isDone()}). Subclasses call the
 * super methods so that the depth is counted.
 */
public abstract class LEParser<T extends LayoutElementDescription> extends DefaultHandler
{
    protected T _layoutElementDescription;
    protected AVEDocument _aveDocument;
    private int _depth = 0;
    private boolean _started = false;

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

    /**
     * True once the closing tag of the element has been handed in.
     */
    public boolean isDone()
    {
        return _started && _depth == 0;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
    {
        super.startElement(uri, localName, qName, attributes);
        _started = true;
        _depth++;
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        super.endElement(uri, localName, qName);
        _depth--;
    }
}
