/*
 * Builds a tree of TocContent objects from a table-of-contents XML file with SAX, and
 * parseDocument returns the root one. Each nested content element is handed to a new child
 * TocContentParser. That child receives every following event until its own root element has
 * closed, which a depth counter tracks, and its result is then added as a child toc. Text inside
 * title, subTitle, author and preview is gathered in one builder and copied to the current
 * TocContent when the element ends. Anchor locations are turned into page positions where the
 * document can resolve them.
 */
package com.ralvavan.dp.reader.parser;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Anchor;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.Spread;
import com.ralvavan.dp.reader.model.TocContent;
import com.ralvavan.dp.reader.model.locations.AnchorLocation;
import com.ralvavan.dp.reader.model.locations.PagePositionLocation;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.utils.crypto.InputStreamFactory;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.IOUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TocContentParser extends DefaultHandler
{

	private AVEDocument _document;
	private String _tocFilePath;
	/**
	 * Name of the first element this parser saw; _rootElementInc counts how many elements of that
	 * name are open, and both drive isDone.
	 */
	private String _rootElement;
	/**
	 * True only for the top-level parser while parsing, until its contents element closes.
	 */
	private boolean _firstContent = false;
	private int _rootElementInc = 0;
	private StringBuilder _parameterStringBuilder;
	/**
	 * While true, every SAX event is replayed on _currentTocContentParser instead of being handled
	 * here.
	 */
	private boolean isParsingAnOtherToc = false;
	TocContent _mainTocContent;
	
	
	TocContentParser _currentTocContentParser;
	
	public TocContentParser(AVEDocument document, String tocFilePath)
	{
		super();
		_document = document;
		_tocFilePath = tocFilePath;
		_parameterStringBuilder = new StringBuilder();
	}
		
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException
	{
		super.startElement(uri, localName, qName, attrs);
		
		if (_rootElement != null && _rootElement.contentEquals(localName))
			_rootElementInc++;
		
		// The top-level parser creates its TocContent from the first element whatever its name,
		// while a child does so only for a content element below. The TocContent has to exist
		// before addLocationWithPossibleSimplification writes to it.
		if (_firstContent && _rootElement == null)
		{
			_mainTocContent = new TocContent(_document.getDocumentPath());
			addLocationWithPossibleSimplification(attrs.getValue("location"), attrs.getValue("locationType"));
			_rootElement = localName;
			_rootElementInc++;
		}
		
		if (isParsingAnOtherToc)
		{
			_currentTocContentParser.startElement(uri, localName, qName, attrs);
		}
		else if (_rootElement == null)
		{
			if (localName.equals("content"))
			{
				_mainTocContent = new TocContent(_document.getDocumentPath());
				addLocationWithPossibleSimplification(attrs.getValue("location"), attrs.getValue("locationType"));
			}
			_rootElement = localName;
			_rootElementInc++;
		}
		else if (localName.equals("content") && !isParsingAnOtherToc)
		{
			_currentTocContentParser = new TocContentParser(_document, _tocFilePath);
			isParsingAnOtherToc = true;
			_currentTocContentParser.startElement(uri, localName, qName, attrs);
		}
		else if (localName.equals("title") && !isParsingAnOtherToc)
		{
			_parameterStringBuilder.setLength(0);
		}
		else if (localName.equals("subTitle") && !isParsingAnOtherToc)
		{
			_parameterStringBuilder.setLength(0);
		}
		else if (localName.equals("author") && !isParsingAnOtherToc)
		{
			_parameterStringBuilder.setLength(0);
		}
		else if (localName.equals("preview") && !isParsingAnOtherToc)
		{
			_parameterStringBuilder.setLength(0);
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		super.endElement(uri, localName, qName);
		if (_rootElement.contentEquals(localName))
			_rootElementInc--;
		
		if (isParsingAnOtherToc)
		{
			_currentTocContentParser.endElement(uri, localName, qName);
		}
		
		if (localName.equals("content") && isParsingAnOtherToc)
		{
			// ended content for an other toc
			if (_currentTocContentParser.isDone())
			{
				TocContent toc = _currentTocContentParser.getTocCreated();
				if (toc != null && !toc.isNull())
					_mainTocContent.addChildToc(toc);

				// reset currentTocContentParser
				isParsingAnOtherToc = false;
				_currentTocContentParser = null;
			}
		}
		else if (localName.equals("title") && !isParsingAnOtherToc)
		{
			// ended title
			_mainTocContent.setTitle(_parameterStringBuilder.toString());
		}
		else if (localName.equals("subTitle") && !isParsingAnOtherToc)
		{
			// ended subtitle
			_mainTocContent.setSubTitle(_parameterStringBuilder.toString());
		}
		else if (localName.equals("author") && !isParsingAnOtherToc)
		{
			_mainTocContent.setAuthor(_parameterStringBuilder.toString());
		}
		else if (localName.equals("preview") && !isParsingAnOtherToc)
		{
			_mainTocContent.setPreview(_parameterStringBuilder.toString());
		}
		else if (localName.equals("contents") && !isParsingAnOtherToc && _firstContent)
		{
			_firstContent = false;
		}
	}
	
	@Override
	public void startDocument() throws SAXException
	{
		super.startDocument();
	}

	public TocContent parseDocument()
	{
		_firstContent = true;
		InputStream inputStream = null;
		try
		{
			inputStream = InputStreamFactory.getInstance().createFileInputStream(_tocFilePath);
			// Parse errors are printed and swallowed, so the returned TocContent may be partial or
			// null.
			parseDocument(inputStream);
		}
		finally
		{
			IOUtils.closeQuietly(inputStream);
		}

		return _mainTocContent;
	}

	private void parseDocument(InputStream is)
	{
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true); // the handler reads localName, which is empty otherwise

		// keep external entities out of the toc file
		try
		{
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (Exception e)
		{
			// features not supported by this parser
		}

		try
		{
			SAXParser parser = factory.newSAXParser();
			parser.parse(is, this);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		super.characters(ch, start, length);
		// Text inside a nested entry belongs to the child, so it never reaches this parser's
		// builder.
		if (_currentTocContentParser != null)
			_currentTocContentParser.characters(ch, start, length);
		else
			_parameterStringBuilder.append(ch, start, length);
	}

	
	public boolean isDone()
	{
		// Done once the root element has been seen and every open element with its name has
		// closed; before the first element it is false.
		return _rootElementInc == 0 && _rootElement != null;
	}
	
	public TocContent getTocCreated()
	{
		return _mainTocContent;
	}
	
	/**
	 * Stores the location on the current TocContent. An anchor that resolves to a layout element
	 * in a known spread becomes a PagePositionLocation for the page that overlaps the scene
	 * rectangle most. In every other case the original ReaderLocation is kept.
	 */
	public void addLocationWithPossibleSimplification(String location, String locType)
	{
		boolean done = false;
		ReaderLocation rl = ReaderLocation.createReaderLocationFromInteger(locType);
		rl.setLocation(location);
		if (rl.getLocationType() == ReaderLocation.LOCATION_TYPE_ANCHOR)
		{
			AnchorLocation al = (AnchorLocation) rl;
			Anchor a = _document.getAnchor(al.getAnchorName());
			if (a != null)
			{
				String spreadID = _document.getSceneIdOfLayoutElement(a.getLayoutElementID());
				Spread s = _document.getScenes().get(spreadID);
				if (s != null)
				{
					Constants.Rect zoneRect = new Constants.Rect();
					Constants.Rect intersectionRect = new Constants.Rect();
					double maxSurface = -1;
					int bestPage = -1;
					// pick the page of the spread that overlaps the scene the most
					for (Page subPage : s.getPages())
					{
						Constants.Rect sceneRect = _document.getSceneRect().get(spreadID);
						
						// The zone moves right by the previous page's width before the new size is
						// set, so pages sit side by side, sized as fractions of the spread. For
						// two half-width pages, the second zone starts 0.5 right of the first.
						zoneRect.origin.x += zoneRect.size.width;
						zoneRect.size.height = subPage.getSize().height / s.getSize().height;
						zoneRect.size.width = subPage.getSize().width / s.getSize().width;
						
						intersectionRect.set(zoneRect);
						sceneRect.intersect(intersectionRect);
						
						double surface = intersectionRect.size.width * intersectionRect.size.height;
						// Only a strictly larger surface wins, so on a tie the earlier page stays.
						if (surface > maxSurface)
						{
							bestPage = s.getPages().indexOf(subPage);
							maxSurface = surface;
						}
					}
					
					if (bestPage != -1)
					{
						done = true;
						
						_mainTocContent.setReaderLocation(new PagePositionLocation(s.getArticleIndex(), s.getIndexInArticle(), bestPage));
					}
				}
			}
		}

		if (!done)
			_mainTocContent.setReaderLocation(rl);
	}
}
