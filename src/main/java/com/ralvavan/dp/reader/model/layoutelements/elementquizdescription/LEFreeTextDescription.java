/*
 * Free-text quiz part with no answer list: any answer counts as correct, and only the default text
 * is kept beyond the inherited type and score handling.
 */
package com.ralvavan.dp.reader.model.layoutelements.elementquizdescription;

import com.ralvavan.dp.reader.model.layoutelements.LEElementQuizzDescription;

import java.util.List;

public class LEFreeTextDescription extends LEParentQuizDescription
{
	protected String _defaultText;

	public LEFreeTextDescription(String elementType)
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
	public void addAnswer(String answer, boolean oneAnswer)
	{
	}

	@Override
	public void removeAnswer(String key)
	{
	}

	@Override
	public boolean isCorrectAnswer(String id)
	{
		return true;
	}

	@Override
	public List<String> getCorrectAnswer()
	{
		// Returns null, not an empty list; the inherited getMaxScore and getMinScore skip a null
		// list and return 0.
		return null;
	}

	@Override
	public String getDefaultText()
	{
		return _defaultText;
	}

	@Override
	public List<String> getChoices()
	{
		return null;
	}

}
