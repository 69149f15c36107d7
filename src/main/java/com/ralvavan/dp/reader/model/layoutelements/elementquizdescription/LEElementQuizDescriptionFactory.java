package com.ralvavan.dp.reader.model.layoutelements.elementquizdescription;

import com.ralvavan.dp.reader.model.layoutelements.LEElementQuizzDescription;

/**
 * Makes the type-specific description of a quiz from its element type, compared ignoring case:
 * "multichoice", "checkboxes" or "freeText".
 */
public class LEElementQuizDescriptionFactory
{
    private static LEElementQuizDescriptionFactory sInstance;

    public static synchronized LEElementQuizDescriptionFactory getInstance()
    {
        if (sInstance == null)
            sInstance = new LEElementQuizDescriptionFactory();
        return sInstance;
    }

    private LEElementQuizDescriptionFactory()
    {
    }

    /**
     * Throws IllegalArgumentException for a missing or unknown type.
     */
    public ILEElementQuizDescription createLEElementQuiz(String elementType)
    {
        if (LEElementQuizzDescription.NODE_MULTI_CHOICE.equalsIgnoreCase(elementType))
            return new LEMultiChoiceDescription(elementType);
        if (LEElementQuizzDescription.NODE_CHECKBOXES.equalsIgnoreCase(elementType))
            return new LECheckboxesDescription(elementType);
        if (LEElementQuizzDescription.NODE_FREETEXT.equalsIgnoreCase(elementType))
            return new LEFreeTextDescription(elementType);
        throw new IllegalArgumentException("Unknown quiz element type " + elementType);
    }
}
