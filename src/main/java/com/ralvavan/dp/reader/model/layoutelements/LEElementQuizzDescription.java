/*
 * Holds the data of one quiz layout element: its quiz id, question, text style, background colour
 * and the ids of linked layout elements. Answers, choices, scores and default text are not stored
 * here. They are forwarded to an ILEElementQuizDescription that LEElementQuizDescriptionFactory
 * builds from the element type string. The cached element type is read back from that delegate
 * after updateValue and setElementType, so the two stay in step. The no-argument constructor
 * builds no delegate, so setElementType has to run before any forwarding method is used.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.TextStyle;
import com.ralvavan.dp.reader.model.layoutelements.elementquizdescription.ILEElementQuizDescription;
import com.ralvavan.dp.reader.model.layoutelements.elementquizdescription.LEElementQuizDescriptionFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LEElementQuizzDescription extends LayoutElementDescription
{

	private static final long serialVersionUID = 1L;

	private String _elementQuizId;

	/**
	 * Linked layout element ids in insertion order; duplicates are kept, and the getter hands out
	 * this same list.
	 */
	private List<String> _layoutElementIds;

	private String _elementType;
	private String _question;
	/**
	 * Type-specific delegate; it is replaced, with all its answers and scores, each time
	 * setElementType runs.
	 */
	private ILEElementQuizDescription _LEElementQuizDescription;
	private TextStyle _textStyle;
	private int _backgroundColor;

	/**
	 * Node and attribute names of the quiz description; the delegates match typeId, score and
	 * defaultText against updateValue keys, ignoring case.
	 */
	public final static String NODE_ELEMENT_QUIZ = "elementQuizz";
	public final static String NODE_ELEMENT_TYPE = "elementType";
	public final static String NODE_CHOICES = "choices";
	public final static String NODE_QUESTION = "question";
	public final static String NODE_FREETEXT = "freeText";

	public final static String NODE_VALUE_DEFAULT_TEXT = "defaultText";
	public final static String NODE_VALUE_CASE_SENSITIVE = "caseSensitive";
	public final static String NODE_VALUE_CHECK_ACCENTS = "checkAccents";

	public final static String NODE_CHECKBOXES = "checkboxes";
	public final static String NODE_MULTI_CHOICE = "multichoice";
	public final static String NODE_TEXT_CHOICE = "textChoice";

	public final static String NODE_CHILD_OBJECT_REFERENCE = "objectReference";
	public final static String NODE_CHILD_TEXT_STYLE = "textStyle";

	public final static String NODE_CHILD_FILE_SOURCE = "fileSource";
	public final static String NODE_CHILD_CHECK_IMAGE = "checkImage";
	public final static String NODE_CHILD_UNCHECK_IMAGE = "uncheckImage";
	public final static String NODE_CHILD_CHOICE = "choice";
	public final static String NODE_CHILD_CHECKBOX = "checkbox";

	public final static String NODE_VALUE_ONE_ANSWER_ONLY = "oneAnswerOnly";
	public final static String NODE_VALUE_SCORE = "score";
	public final static String NODE_VALUE_BACKGROUND_COLOR = "backgroundColor";
	public final static String NODE_VALUE_TYPE_ID = "typeId";
	public final static String NODE_VALUE_ID = "id";
	public final static String NODE_VALUE_PATH = "path";

	public LEElementQuizzDescription(String elementType)
	{
		super();
		// Turns on the inherited user-interaction flag for this element.
		_userInteractionEnable = true;
		_LEElementQuizDescription = LEElementQuizDescriptionFactory.getInstance()
				.createLEElementQuiz(elementType);
		_elementType = elementType;
		_layoutElementIds = new ArrayList<String>();
	}

	public LEElementQuizzDescription()
	{
		super();
		_layoutElementIds = new ArrayList<String>();
	}

	/**
	 * A typeId key can change the delegate's type, so the cached type is read back after every
	 * update.
	 */
	public void updateValue(String key, String value)
	{
		_LEElementQuizDescription.updateValue(key, value);
		_elementType = _LEElementQuizDescription.getElementType();
	}

	/**
	 * In LEParentQuizDescription a later score value is stored against the answer added last, so
	 * an answer must be added before its score.
	 */
	public void addAnswer(String answer, boolean oneAnswer)
	{
		_LEElementQuizDescription.addAnswer(answer, oneAnswer);
	}

	public void removeAnswer(String key)
	{
		_LEElementQuizDescription.removeAnswer(key);
	}

	public boolean isCorrectAnswer(String id)
	{
		return _LEElementQuizDescription.isCorrectAnswer(id);
	}

	public List<String> getCorrectAnswer()
	{
		return _LEElementQuizDescription.getCorrectAnswer();
	}

	public List<String> getLayoutElementIds()
	{
		return _layoutElementIds;
	}

	public void addLayoutElementId(String layoutElementId)
	{
		_layoutElementIds.add(layoutElementId);
	}

	public String getElementQuizId()
	{
		return _elementQuizId;
	}

	public void setElementQuizId(String _elementQuizId)
	{
		this._elementQuizId = _elementQuizId;
	}

	public String getElementType()
	{
		return _elementType;
	}

	/**
	 * Builds a fresh delegate for the new type, dropping earlier answers, scores and default text,
	 * then caches the type the delegate reports.
	 */
	public void setElementType(String _elementType)
	{
		_LEElementQuizDescription = LEElementQuizDescriptionFactory.getInstance()
				.createLEElementQuiz(_elementType);
		_LEElementQuizDescription.setElementType(_elementType);
		this._elementType = _LEElementQuizDescription.getElementType();
	}

	public String getQuestion()
	{
		return _question;
	}

	public void setQuestion(String _question)
	{
		this._question = _question;
	}

	public String getDefaultText()
	{
		return _LEElementQuizDescription.getDefaultText();
	}

	public List<String> getChoices()
	{
		return _LEElementQuizDescription.getChoices();
	}

	public Map<String, Double> getScores()
	{
		return _LEElementQuizDescription.getScores();
	}

	public ILEElementQuizDescription getLEElementQuiz()
	{
		return _LEElementQuizDescription;
	}

	public TextStyle getTextStyle()
	{
		return _textStyle;
	}

	public void setTextStyle(TextStyle textStyle)
	{
		this._textStyle = textStyle;
	}

	@Override
	public int getBackgroundColor()
	{
		return _backgroundColor;
	}

	@Override
	public void setBackgroundColor(int backgroundColor)
	{
		this._backgroundColor = backgroundColor;

	}
}
