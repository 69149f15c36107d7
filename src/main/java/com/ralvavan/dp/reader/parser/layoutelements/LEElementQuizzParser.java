/*
 * Builds a quiz layout-element description from SAX events. startElement fills the description
 * from the quiz tag and its child tags: answers, scores, settings, image flags, file paths,
 * references and text style. Two flags carry state between callbacks: one marks that a choice list
 * is open and the other that question text is being read. characters gathers the question text,
 * and endElement stores it and clears both flags. The description is created lazily with a
 * document-wide unique id, so it must exist before the first matching start tag arrives.
 */
package com.ralvavan.dp.reader.parser.layoutelements;

import android.graphics.Color;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.TextStyle;
import com.ralvavan.dp.reader.model.layoutelements.LEElementQuizzDescription;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class LEElementQuizzParser extends LEParser<LEElementQuizzDescription> {

    protected boolean _isParsingMultiChoice;
    protected boolean _haveAQuestion = false;
    protected boolean _isCheckImage = false;
    protected String _elementQuizId = "";
    protected StringBuilder _questionContent = new StringBuilder();

    public LEElementQuizzParser(AVEDocument aveDocument) {
        super(aveDocument);
    }

    @Override
    public LEElementQuizzDescription getLayoutElementDescription() {
        if (_layoutElementDescription == null) {
            _layoutElementDescription = new LEElementQuizzDescription();
            _layoutElementDescription.setUniqueID(_aveDocument.createUniqueId());
        }
        return _layoutElementDescription;
    }

    @Override
    public boolean isParsingChildLayoutElement() {
        return false;
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        // The base class sees every event first; the branches below then write straight into
        // _layoutElementDescription.
        super.startElement(uri, localName, name, attributes);
        if (localName.contentEquals("elementQuizz")) {
            _layoutElementDescription.setElementQuizId(attributes.getValue("id"));
            // The RGBA attribute is reordered to ARGB before Color.parseColor, which throws
            // IllegalArgumentException on a string it cannot read.
            _layoutElementDescription.setBackgroundColor(Color.parseColor(Constants.RGBAtoARGB(attributes.getValue("backgroundColor"))));
        } else if (localName.contentEquals("elementType")) {
            _layoutElementDescription.setElementType(attributes.getValue("typeId"));
            // The type-specific settings read depend on the typeId just stored, so this call must
            // follow setElementType.
            getNodeValues(_layoutElementDescription.getElementType(), attributes);
        } else if (localName.contentEquals("question")) {
            _haveAQuestion = true;
        } else if (localName.contentEquals("multichoice") || localName.contains("choices")) {
            _isParsingMultiChoice = true;
        } else if (localName.contentEquals("choice") && _isParsingMultiChoice || localName.contentEquals("checkbox")) {
            _layoutElementDescription.addAnswer(attributes.getValue("value"), Constants.parseBoolean(attributes.getValue("isAnswer")));
            // Each choice passes its own score under the same "score" key.
            _layoutElementDescription.updateValue("score", attributes.getValue("score"));
        } else if (localName.contentEquals("textChoice")) {
            // A free-text choice has a single expected answer, so it is always stored as correct.
            _layoutElementDescription.addAnswer(attributes.getValue("answer"), true);
            _layoutElementDescription.updateValue("defaultText", attributes.getValue("defaultText"));
            _layoutElementDescription.updateValue("score", attributes.getValue("score"));
            _layoutElementDescription.updateValue("caseSensitive", attributes.getValue("caseSensitive"));
            _layoutElementDescription.updateValue("checkAccents", attributes.getValue("checkAccents"));
        } else if (localName.contentEquals("checkImage")) {
            _layoutElementDescription.updateValue("checkImage", Integer.toString(1));
        } else if (localName.contentEquals("uncheckImage")) {
            _layoutElementDescription.updateValue("uncheckImage", Integer.toString(0));
        } else if (localName.contentEquals("fileSource")) {
            // The relative path is joined to the document folder. For example, "/doc" and
            // "img/a.png" give "/doc/img/a.png".
            _layoutElementDescription.updateValue("path", _aveDocument.getDocumentPath() + "/" + attributes.getValue("path"));
        } else if (localName.contentEquals("objectReference")) {
            _layoutElementDescription.addLayoutElementId(attributes.getValue("id"));
        } else if (localName.contentEquals("textStyle")) {
            TextStyle textStyle = _aveDocument.getTextStyles().get(attributes.getValue("id"));
            // An unknown style id leaves any style set earlier unchanged.
            if (textStyle != null) {
                _layoutElementDescription.setTextStyle(textStyle);
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);
        // SAX may split one text node over several calls, so the pieces are appended and only
        // stored when the question closes.
        if (_haveAQuestion) {
            _questionContent.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        super.endElement(uri, localName, name);
        if (localName.contentEquals("multichoice") || localName.contains("choices")) {
            _isParsingMultiChoice = false;
        } else if (localName.contentEquals("question")) {
            _layoutElementDescription.setQuestion(_questionContent.toString());
            // A fresh builder stops a later question from inheriting this text.
            _questionContent = new StringBuilder();
            _haveAQuestion = false;
        }
    }

    private void getNodeValues(String elementType, Attributes attributes) {
        // typeId is compared without case. multichoice and freeText both take defaultText, and any
        // other type stores nothing here.
        if (elementType.equalsIgnoreCase("multichoice")) {
            _layoutElementDescription.updateValue("defaultText", attributes.getValue("defaultText"));
        } else if (elementType.equalsIgnoreCase("checkboxes")) {
            _layoutElementDescription.updateValue("oneAnswerOnly", attributes.getValue("oneAnswerOnly"));
        } else if (elementType.equalsIgnoreCase("freeText")) {
            _layoutElementDescription.updateValue("defaultText", attributes.getValue("defaultText"));
        }
    }
}
