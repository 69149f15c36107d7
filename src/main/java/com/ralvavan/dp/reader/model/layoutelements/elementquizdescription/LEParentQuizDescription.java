/*
 * Shared base for quiz parts that keeps answers and scores in two insertion-ordered maps keyed by
 * answer text. Answers are added with a correct flag, and a later score value is attached to the
 * answer added last, so the order of calls matters. Max and min scores are derived from the scores
 * of correct and wrong answers.
 */
package com.ralvavan.dp.reader.model.layoutelements.elementquizdescription;

import android.text.TextUtils;

import com.ralvavan.dp.reader.model.layoutelements.LEElementQuizzDescription;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public abstract class LEParentQuizDescription implements ILEElementQuizDescription
{
	protected String _elementType;

	protected double _minScore;
	protected double _maxScore;
	protected Map<String, Boolean> _answers;
	protected Map<String, Double> _scores;

	private String _tmpValue;

	public LEParentQuizDescription(String elementType)
	{
		_elementType = elementType;
		_answers = new LinkedHashMap<String, Boolean>();
		_scores = new LinkedHashMap<String, Double>();
		_maxScore = _minScore = 0;
	}

	public void updateValue(String key, String value)
	{
		if (key.equalsIgnoreCase(LEElementQuizzDescription.NODE_VALUE_TYPE_ID))
		{
			_elementType = value;
		}
		else if (key.equalsIgnoreCase(LEElementQuizzDescription.NODE_VALUE_SCORE)
				&& !TextUtils.isEmpty(value))
		{
			// Stored against the answer added last; before any addAnswer the key is null. A
			// non-numeric value makes Double.valueOf throw NumberFormatException.
			_scores.put(_tmpValue, Double.valueOf(value));
		}
	}

	public void addAnswer(String answer, boolean oneAnswer)
	{
		_tmpValue = answer;
		_answers.put(answer, oneAnswer);
	}

	public void removeAnswer(String key)
	{
		_scores.remove(key);
		_answers.remove(key);
	}

	public List<String> getCorrectAnswer()
	{
		List<String> correctAnswers = new ArrayList<String>();
		String currentKey;
		for (Iterator<String> iterator = _answers.keySet().iterator(); iterator.hasNext();)
		{
			currentKey = iterator.next();
			if (_answers.get(currentKey))
			{
				correctAnswers.add(currentKey);
			}
		}
		return correctAnswers;
	}

	public String getRealAnswerFromChoice(String choice)
	{
		return "";
	}

	public boolean isCorrectAnswer(String id)
	{
		// Unknown ids count as wrong instead of unboxing a null.
		return _answers.containsKey(id) ? _answers.get(id) : false;
	}

	public List<String> getChoices()
	{
		return new LinkedList<String>(_answers.keySet());
	}

	public void setElementType(String elementType)
	{
		_elementType = elementType;
	}

	public String getElementType()
	{
		return _elementType;
	}

	public Map<String, Double> getScores()
	{
		return _scores;
	}

	/**
	 * Highest score among correct answers, floored at 0. With A correct scored 2, B wrong scored
	 * -1 and C wrong scored 3, the result is 2.
	 */
	public double getMaxScore()
	{
		double max = 0;
		List<String> correctAnswers = getCorrectAnswer();
		for (Iterator<Entry<String, Double>> iterator = _scores.entrySet().iterator(); iterator
				.hasNext();)
		{
			Entry<String, Double> score = iterator.next();
			if (correctAnswers != null && correctAnswers.contains(score.getKey()))
			{
				max = Math.max(max, score.getValue());
			}
		}
		return max;
	}

	/**
	 * Lowest score among wrong answers, capped at 0, so only negative scores lower it. In the same
	 * example B gives -1, and C's 3 is ignored.
	 */
	public double getMinScore()
	{
		double min = 0;
		List<String> correctAnswers = getCorrectAnswer();
		for (Iterator<Entry<String, Double>> iterator = _scores.entrySet().iterator(); iterator
				.hasNext();)
		{
			Entry<String, Double> score = iterator.next();
			if (correctAnswers != null && !correctAnswers.contains(score.getKey()))
			{
				min = Math.min(min, score.getValue());
			}
		}
		return min;
	}
}
