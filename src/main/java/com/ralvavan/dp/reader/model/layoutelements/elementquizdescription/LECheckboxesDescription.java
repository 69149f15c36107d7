package com.ralvavan.dp.reader.model.layoutelements.elementquizdescription;

/**
 * Check-box quiz: any number of boxes can be ticked.
 */
public class LECheckboxesDescription extends LEParentQuizDescription
{
    public LECheckboxesDescription(String elementType)
    {
        super(elementType);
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
