package com.ralvavan.dp.reader.model.layoutelements.elementquizdescription;

import com.ralvavan.dp.reader.model.layoutelements.LEElementQuizzDescription;

/**
 * Multiple-choice quiz: one choice is picked among the choices; the default text is the prompt
 * shown before a choice is made.
 */
public class LEMultiChoiceDescription extends LEParentQuizDescription
{
    protected String _defaultText;

    public LEMultiChoiceDescription(String elementType)
    {
        super(elementType);
    }

    @Override
    public void updateValue(String key, String value)
    {
        super.updateValue(key, value);

        if (key.equalsIgnoreCase(LEElementQuizzDescription.NODE_VALUE_DEFAULT_TEXT))
        {
            _defaultText = value;
        }
    }

    @Override
    public String getDefaultText()
    {
        return _defaultText;
    }
}
