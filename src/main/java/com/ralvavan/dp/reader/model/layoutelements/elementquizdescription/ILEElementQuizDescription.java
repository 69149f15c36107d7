/*
 * Contract for the type-specific part of a quiz element (answer bookkeeping, choices, scores and
 * default text), to which LEElementQuizzDescription forwards its calls.
 */
package com.ralvavan.dp.reader.model.layoutelements.elementquizdescription;

import java.util.List;
import java.util.Map;

public interface ILEElementQuizDescription
{
	void updateValue(String key, String value);

	void addAnswer(String answer, boolean oneAnswer);

	void removeAnswer(String key);

	boolean isCorrectAnswer(String id);

	List<String> getCorrectAnswer();

	List<String> getChoices();

	String getDefaultText();

	String getElementType();

	void setElementType(String type);

	Map<String, Double> getScores();

	double getMinScore();

	double getMaxScore();

	String getRealAnswerFromChoice(String choice);

}
