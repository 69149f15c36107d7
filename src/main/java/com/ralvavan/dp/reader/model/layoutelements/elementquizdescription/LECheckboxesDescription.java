package com.ralvavan.dp.reader.model.layoutelements.elementquizdescription;

import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.layoutelements.LEElementQuizzDescription;

/**
 * Check-box quiz: any number of boxes can be ticked, or only one when "oneAnswerOnly" is set.
 */
public class LECheckboxesDescription extends LEParentQuizDescription
{
    protected boolean _oneAnswerOnly;

    public LECheckboxesDescription(String elementType)
    {
        super(elementType);
    }

    @Override
    public void updateValue(String key, String value)
    {
        super.updateValue(key, value);

        if (key.equalsIgnoreCase(LEElementQuizzDescription.NODE_VALUE_ONE_ANSWER_ONLY))
        {
            _oneAnswerOnly = Constants.parseBoolean(value);
        }
    }

    public boolean isOneAnswerOnly()
    {
        return _oneAnswerOnly;
    }

    /**
     * Check boxes show no default text.
     */
    @Override
    public String getDefaultText()
    {
        return null;
    }
}
