/*
 * Builds an AVEDocument from a Mag folder by streaming its manifest through SAX into the nested
 * ManifestHandler, which keeps the currently open article, spread, page, bar, item and reading
 * motion and attaches each one to its parent when its end tag arrives. When a tag inside a page or
 * spread has a layout element parser, the handler passes that tag's whole subtree to the parser,
 * counts the open tags to find where it ends, and drops only that element if the parser throws.
 * Links are only collected while the XML is read and are resolved afterwards, once every reader is
 * known. After that, parseDocument reads the table of contents, so the document must be complete
 * before the TOC parser gets it.
 */
package com.ralvavan.dp.reader.parser;

import android.content.Context;
import android.util.Log;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Anchor;
import com.ralvavan.dp.reader.model.Article;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.ReadingMotion;
import com.ralvavan.dp.reader.model.ReadingZone;
import com.ralvavan.dp.reader.model.Reader;
import com.ralvavan.dp.reader.model.SectionList;
import com.ralvavan.dp.reader.model.Spread;
import com.ralvavan.dp.reader.model.TextStyle;
import com.ralvavan.dp.reader.model.gui.MenuBarDescription;
import com.ralvavan.dp.reader.model.gui.MenuBarItemDescription;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.dp.reader.parser.layoutelements.LEElementQuizzParser;
import com.ralvavan.dp.reader.parser.layoutelements.LEParser;
import com.ralvavan.dp.reader.util.ReaderNextgenUtil;
import com.ralvavan.utils.crypto.InputStreamFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.IOUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a Mag document: a folder holding the manifest {@value #MANIFEST_FILE_NAME}, read through
 * {@link InputStreamFactory} (so an encrypted zave works too). Paths in the manifest are relative
 * to the folder. Sizes are in document units (pixels of the page art); rectangles are
 * "x y width height", relative (0..1) to their page or spread; colours are "#RRGGBBAA"; booleans
 * are "1"/"true". The manifest:
 *
 * <pre>
 * &lt;document title="My comic" direction="ltr|rtl" pagingMode="0|1" summaryArticle="0" toc="toc.xml"&gt;
 *   &lt;readers&gt;                                   the readers; without any, one "mag" start reader
 *     &lt;reader id="mag" type="mag" start="1"/&gt;
 *     &lt;reader id="reflow" type="reflowNextgen" path="reflow"/&gt;   path: folder served as HTML
 *   &lt;/readers&gt;
 *   &lt;links&gt;                                     links between readers
 *     &lt;link reader="mag" from="0,1,0" fromType="0" toReader="reflow" to="1" toType="4"/&gt;
 *   &lt;/links&gt;                                    (reader: the start reader when absent; types as ReaderLocation)
 *   &lt;menuBar position="1" translucent="0" enable="1"&gt;           position 1 top, 0 bottom
 *     &lt;item type="20" title="Contents" group="0" order="1" showAsAction="1"
 *           icon="drawable_name" image="icons/toc.png" selectImage="icons/toc_on.png"&gt;
 *       &lt;action value="toc"/&gt;
 *     &lt;/item&gt;
 *   &lt;/menuBar&gt;
 *   &lt;browseBar position="0" translucent="1" enable="1"/&gt;
 *   &lt;textStyles&gt;
 *     &lt;textStyle id="quiz"/&gt;                   named by the layout elements
 *   &lt;/textStyles&gt;
 *   &lt;sections&gt;&lt;section/&gt;&lt;/sections&gt;      whether the document has sections
 *   &lt;article title="Chapter 1"&gt;
 *     &lt;page name="1" image="pages/p1.png" thumbnail="thumbs/p1.png" width="600" height="800" part="part1"&gt;
 *       &lt;readingMotion&gt;&lt;zone rect="0 0 1 0.5" scene="s1"/&gt;&lt;/readingMotion&gt;
 *     &lt;/page&gt;
 *     &lt;spread id="s1" rect="0.5 0 0.5 1" width="1200" height="800"&gt;   a scene; rect: its content
 *       &lt;page .../&gt; &lt;page .../&gt;                             sub-pages, left to right
 *       &lt;anchor name="quiz" layoutElement="q1"/&gt;
 *       &lt;readingMotion&gt;&lt;zone rect="0 0 0.5 1"/&gt;&lt;/readingMotion&gt;  scene defaults to the spread
 *       &lt;elementQuizz id="q1" backgroundColor="#202020C0"&gt;
 *         ... read by LEElementQuizzParser (see there) ...
 *       &lt;/elementQuizz&gt;
 *     &lt;/spread&gt;
 *   &lt;/article&gt;
 * &lt;/document&gt;
 * </pre>
 *
 * A spread without width/height takes the sum of its pages' widths and the tallest height. The
 * table of contents file is read by {@link TocContentParser} once the rest is known. A layout
 * element whose parser fails is left out; the rest of the document is still read.
 */
public class AVEMagDocumentParser extends AVEDocumentParser
{
    private static final String TAG = AVEMagDocumentParser.class.getSimpleName();
    /**
     * The base class also looks for this name to decide that a folder is a Mag document, so both
     * places depend on this one constant.
     */
    public static final String MANIFEST_FILE_NAME = "document.xml";

    public AVEMagDocumentParser(Context context, String documentPath, Options options)
    {
        super(context, documentPath, options);
    }

    @Override
    public AVEDocument parseDocument() throws IOException
    {
        String manifest = _documentPath + "/" + MANIFEST_FILE_NAME;
        // The stream comes from InputStreamFactory, not from a plain file stream, and a null
        // result is treated as a manifest that cannot be read.
        InputStream is = InputStreamFactory.getInstance().createFileInputStream(manifest);
        if (is == null)
            throw new IOException("Can't open " + manifest);

        // The handler fills this document as the parse goes on, so a parse that fails partway
        // leaves it half built; parseDocument throws in that case and does not return it.
        AVEDocument document = new AVEDocument(_context, _documentPath, Constants.AVEDocumentType.AVEDocumentTypeMag);
        ManifestHandler handler = new ManifestHandler(document);
        try
        {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // The handler matches tags by their localName, which a parser that is not namespace
            // aware can leave empty; without this setting, no tag would match.
            factory.setNamespaceAware(true);
            try
            {
                // Reading of external entities is turned off; a parser that does not know these
                // features throws, and the reading goes on without them.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch (Exception e)
            {
                // features not supported by this parser
            }
            SAXParser parser = factory.newSAXParser();
            parser.parse(is, handler);
        }
        catch (SAXException e)
        {
            // SAX errors are rethrown as IOException so that callers handle a single failure type.
            // Exceptions from layout element parsers never get here, because the handler catches
            // them.
            throw new IOException("Bad manifest " + manifest + ": " + e.getMessage(), e);
        }
        catch (javax.xml.parsers.ParserConfigurationException e)
        {
            throw new IOException(e);
        }
        finally
        {
            // The stream is closed on every path, including a failed parse.
            IOUtils.closeQuietly(is);
        }

        // This must run after the parse: a link may name a reader that is declared later in the
        // manifest, and a manifest with no readers only gets its default reader here.
        handler.resolveLinks();

        // A missing TOC file is skipped without any error, and the options can turn the TOC off
        // completely.
        if (_options.parseTableOfContents && handler._tocFile != null)
        {
            String tocPath = _documentPath + "/" + handler._tocFile;
            if (new File(tocPath).isFile())
                document.setTocContent(new TocContentParser(document, tocPath).parseDocument());
        }
        return document;
    }

    /**
     * The parser of a layout element tag, or null when the tag is no layout element.
     */
    protected LEParser<? extends LayoutElementDescription> createLayoutElementParser(String tag, AVEDocument document)
    {
        // This is the only tag handled here; a subclass can override this method to recognise more
        // tags, and any tag that gets null goes on to normal handling.
        if ("elementQuizz".equals(tag))
            return new LEElementQuizzParser(document);
        return null;
    }

    private String path(String relative)
    {
        // A blank or missing value gives null rather than the bare document folder, so the item or
        // page simply has no file.
        if (relative == null || relative.trim().length() == 0)
            return null;
        return _documentPath + "/" + relative.trim();
    }

    private static double parseDouble(String value, double fallback)
    {
        if (value == null)
            return fallback;
        try
        {
            return Double.parseDouble(value.trim());
        }
        catch (NumberFormatException e)
        {
            return fallback;
        }
    }

    private static int parseInt(String value, int fallback)
    {
        // Integers are read through a double, so "12.7" becomes 12 and "-1.5" becomes -1; a value
        // outside the int range is clamped by the cast.
        return (int) parseDouble(value, fallback);
    }

    /**
     * Only one article, spread, page, bar, item and reading motion can be open at a time; each
     * field is set on its start tag and cleared on its end tag.
     */
    private class ManifestHandler extends DefaultHandler
    {
        private AVEDocument _document;
        private String _tocFile;
        private Article _article;
        private Spread _spread;
        private Page _page;
        private ReadingMotion _readingMotion;
        private MenuBarDescription _bar;
        private MenuBarItemDescription _item;
        /**
         * While this is non-null, every SAX event belongs to one layout element and goes only to
         * this parser.
         */
        private LEParser<? extends LayoutElementDescription> _leParser;
        private Page _leHolder;
        private String _leId;
        /**
         * Once this is set, the rest of the element's subtree is still counted but no longer
         * passed to the parser.
         */
        private boolean _leFailed;
        /**
         * Counts the tags still open inside the current layout element: it is 1 after the
         * element's own start tag and reaches 0 at its matching end tag.
         */
        private int _leDepth;
        /**
         * Each entry holds the raw attributes reader, from, fromType, toReader, to and toType, in
         * that order, which is the order resolveLinks indexes them.
         */
        private List<String[]> _links = new ArrayList<String[]>();

        ManifestHandler(AVEDocument document)
        {
            _document = document;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes a) throws SAXException
        {
            if (_leParser != null)
            {
                // The depth goes up even after a failure, so the element's own end tag is still
                // found and the capture ends.
                _leDepth++;
                if (!_leFailed)
                {
                    try
                    {
                        _leParser.startElement(uri, localName, qName, a);
                    }
                    catch (RuntimeException e)
                    {
                        failLayoutElement(e);
                    }
                }
                return;
            }

            if ("document".equals(localName))
            {
                _document.setDocTitle(a.getValue("title"));
                // When the direction attribute is missing, "rtl".equalsIgnoreCase(null) is false,
                // so the document reads left to right.
                _document.setRightToLeftMode("rtl".equalsIgnoreCase(a.getValue("direction")));
                _document.setPagingMode(parseInt(a.getValue("pagingMode"), 0));
                _document.setIndexForSummaryArticle(parseInt(a.getValue("summaryArticle"), 0));
                _tocFile = a.getValue("toc");
            }
            else if ("reader".equals(localName))
            {
                Constants.ReaderType type = Constants.ReaderType.fromName(a.getValue("type"));
                // A reader of unknown type is logged and skipped; links that name it are dropped
                // later in resolveLinks.
                if (type != null)
                    _document.getReaders().add(new Reader(a.getValue("id"), type, Constants.parseBoolean(a.getValue("start")), a.getValue("path")));
                else
                    Log.w(TAG, "Unknown reader type " + a.getValue("type"));
            }
            else if ("link".equals(localName))
            {
                _links.add(new String[]{a.getValue("reader"), a.getValue("from"), a.getValue("fromType"), a.getValue("toReader"), a.getValue("to"), a.getValue("toType")});
            }
            else if ("menuBar".equals(localName) || "browseBar".equals(localName))
            {
                _bar = new MenuBarDescription();
                // The default position depends on the tag: top for menuBar, bottom for browseBar.
                _bar.setPosition(parseInt(a.getValue("position"), "menuBar".equals(localName) ? MenuBarDescription.POSITION_TOP : MenuBarDescription.POSITION_BOTTOM));
                _bar.setTranslucent(Constants.parseBoolean(a.getValue("translucent")));
                // Enable defaults to true when the attribute is missing.
                _bar.setEnable(a.getValue("enable") == null || Constants.parseBoolean(a.getValue("enable")));
                if ("menuBar".equals(localName))
                    _document.setMenuBar(_bar);
                else
                    _document.setBrowseBar(_bar);
            }
            else if ("item".equals(localName) && _bar != null)
            {
                // The item is added to the bar now, and the action tags that follow are added to
                // this same object through _item.
                _item = new MenuBarItemDescription();
                _item.setType(parseInt(a.getValue("type"), 0));
                _item.setTitle(a.getValue("title"));
                _item.setGroupID(parseInt(a.getValue("group"), 0));
                _item.setOrder(parseInt(a.getValue("order"), 0));
                _item.setShowAsActionPolicy(parseInt(a.getValue("showAsAction"), 0));
                _item.setImageFilePath(path(a.getValue("image")));
                _item.setSelectImageFilePath(path(a.getValue("selectImage")));
                String icon = a.getValue("icon");
                if (icon != null && _context != null)
                {
                    // The icon is looked up by name as a drawable resource; a name that is not
                    // found (id 0) is stored as -1, and without a Context no icon is set.
                    int resId = _context.getResources().getIdentifier(icon, "drawable", _context.getPackageName());
                    _item.setMaterialResID(resId != 0 ? resId : -1);
                }
                _bar.addItem(_item);
            }
            else if ("action".equals(localName) && _item != null)
            {
                _item.addAveAction(a.getValue("value"));
            }
            else if ("textStyle".equals(localName))
            {
                TextStyle style = new TextStyle(a.getValue("id"));
                // Styles are keyed by id, so a later style with the same id replaces the earlier
                // one.
                _document.getTextStyles().put(style.getId(), style);
            }
            else if ("section".equals(localName))
            {
                _document.getSectionList().addSection(new SectionList.Section());
            }
            else if ("article".equals(localName))
            {
                // The article is added to the document only at its end tag; spread and page tags
                // that appear outside an article are ignored.
                _article = new Article(a.getValue("title"));
            }
            else if ("spread".equals(localName) && _article != null)
            {
                // A missing width or height becomes 0, which makes the spread's end tag compute
                // the size from its pages.
                Constants.Size size = new Constants.Size(parseDouble(a.getValue("width"), 0), parseDouble(a.getValue("height"), 0));
                _spread = new Spread(a.getValue("id"), a.getValue("name"), size);
                _spread.setThumbnailPath(path(a.getValue("thumbnail")));
                _document.addScene(_spread, Constants.Rect.parse(a.getValue("rect")));
            }
            else if ("page".equals(localName) && _article != null)
            {
                _page = new Page(a.getValue("name"), new Constants.Size(parseDouble(a.getValue("width"), 0), parseDouble(a.getValue("height"), 0)));
                _page.setImagePath(path(a.getValue("image")));
                _page.setThumbnailPath(path(a.getValue("thumbnail")));
                String part = a.getValue("part");
                if (part != null)
                {
                    _document.addPageToPart(part, _page);
                }
            }
            else if ("anchor".equals(localName))
            {
                _document.addAnchor(new Anchor(a.getValue("name"), a.getValue("layoutElement")));
            }
            else if ("readingMotion".equals(localName))
            {
                _readingMotion = new ReadingMotion();
            }
            else if ("zone".equals(localName) && _readingMotion != null)
            {
                Constants.Rect rect = Constants.Rect.parse(a.getValue("rect"));
                String scene = a.getValue("scene");
                // A zone without a scene inside a spread gets the spread's id; inside a plain page
                // it keeps a null scene, and a zone whose rect cannot be read is dropped.
                if (scene == null && _spread != null)
                    scene = _spread.getId();
                if (rect != null)
                    _readingMotion.addReadingZone(new ReadingZone(rect, scene));
            }
            else if (_options.parseLayoutElements && (_page != null || _spread != null))
            {
                // Any other tag inside an open page or spread is offered as a layout element; a
                // tag that has no parser is ignored.
                _leParser = createLayoutElementParser(localName, _document);
                if (_leParser != null)
                {
                    // When a page is open inside a spread, the element belongs to that page rather
                    // than to the spread.
                    _leHolder = _page != null ? _page : _spread;
                    _leId = a.getValue("id");
                    _leFailed = false;
                    _leDepth = 1;
                    try
                    {
                        // The description is requested before the first event, inside the try, so
                        // a failure here also counts as a failed element.
                        _leParser.getLayoutElementDescription();
                        _leParser.startElement(uri, localName, qName, a);
                    }
                    catch (RuntimeException e)
                    {
                        failLayoutElement(e);
                    }
                }
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException
        {
            // Text goes only to a layout element parser that has not failed; text anywhere else in
            // the manifest is ignored.
            if (_leParser != null && !_leFailed)
            {
                try
                {
                    _leParser.characters(ch, start, length);
                }
                catch (RuntimeException e)
                {
                    failLayoutElement(e);
                }
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException
        {
            if (_leParser != null)
            {
                // The depth is lowered before the check, so the element's own end tag is still
                // forwarded to the parser. Example: <elementQuizz><a/></elementQuizz> takes the
                // depth 1, 2, 1, 0, and the capture ends on the last tag.
                _leDepth--;
                if (!_leFailed)
                {
                    try
                    {
                        _leParser.endElement(uri, localName, qName);
                    }
                    catch (RuntimeException e)
                    {
                        failLayoutElement(e);
                    }
                }
                if (_leDepth == 0)
                {
                    // A failed element is dropped, but the capture still ends, so the tags after
                    // it are read as structure again.
                    if (!_leFailed)
                    {
                        LayoutElementDescription element = _leParser.getLayoutElementDescription();
                        element.setID(_leId);
                        _document.addLayoutElement(_leHolder, element);
                    }
                    _leParser = null;
                    _leHolder = null;
                }
                // Returning here keeps the element's end tags from also being treated as structure
                // tags.
                return;
            }

            if ("menuBar".equals(localName) || "browseBar".equals(localName))
            {
                // Clearing the bar means that item tags after it are ignored until another bar
                // opens.
                _bar = null;
            }
            else if ("item".equals(localName))
            {
                _item = null;
            }
            else if ("readingMotion".equals(localName) && _readingMotion != null)
            {
                // A reading motion belongs to the open page if there is one, otherwise to the
                // spread; a Spread can be held as a Page here, which is why a single variable
                // serves both.
                Page holder = _page != null ? _page : _spread;
                if (holder != null)
                    holder.getReadingMotions().add(_readingMotion);
                _readingMotion = null;
            }
            else if ("page".equals(localName) && _page != null)
            {
                // A page inside a spread becomes one of its sub-pages, in the order the pages
                // appear; otherwise it is a page of the article.
                if (_spread != null)
                    _spread.addPage(_page);
                else
                    _article.addPage(_page);
                _page = null;
            }
            else if ("spread".equals(localName) && _spread != null)
            {
                Constants.Size size = _spread.getSize();
                // If either dimension is 0 or less, both are recomputed; for example, sub-pages of
                // 600x800 and 600x820 give 1200x820.
                if (size.width <= 0 || size.height <= 0)
                {
                    size.width = 0;
                    size.height = 0;
                    for (Page page : _spread.getPages())
                    {
                        size.width += page.getSize().width;
                        size.height = Math.max(size.height, page.getSize().height);
                    }
                }
                // The spread is added to the article as a single entry, after all of its sub-pages
                // have been collected.
                _article.addPage(_spread);
                _spread = null;
            }
            else if ("article".equals(localName) && _article != null)
            {
                _document.addArticle(_article);
                _article = null;
            }
        }

        private void failLayoutElement(RuntimeException e)
        {
            // Only the flag is set here; the capture goes on until the depth returns to 0.
            Log.e(TAG, "Layout element " + _leId + " left out", e);
            _leFailed = true;
        }

        /**
         * Adds the links once all readers are known; a document with no reader gets one Mag start
         * reader.
         */
        void resolveLinks()
        {
            List<Reader> readers = _document.getReaders();
            // The default reader is added to the document's own list, so it is there before the
            // start reader is looked up.
            if (readers.isEmpty())
                readers.add(new Reader("mag", Constants.ReaderType.ReaderTypeMag, true, null));
            // The start reader is the source for every link that has no reader attribute.
            Reader start = ReaderNextgenUtil.getStartReader(readers);
            for (String[] link : _links)
            {
                Reader source = start;
                if (link[0] != null)
                {
                    // When several readers share the id, the last one wins; an id that matches no
                    // reader leaves the source null, and the link is dropped.
                    source = null;
                    for (Reader reader : readers)
                    {
                        if (link[0].equals(reader.getId()))
                            source = reader;
                    }
                }
                if (source == null || link[1] == null || link[4] == null)
                {
                    Log.w(TAG, "Link " + link[1] + " -> " + link[4] + " left out");
                    continue;
                }
                // A missing fromType gives a page position, while a missing toType gives an
                // article location.
                ReaderLocation from = ReaderLocation.createReaderLocationFromInteger(link[2]);
                // The location string is set after the object is created, so a page position
                // parses text such as "0,1,0" into its three indexes.
                from.setLocation(link[1]);
                from.setReaderId(source.getId());
                ReaderLocation to = ReaderLocation.createReaderLocationFromInteger(link[5] != null ? link[5] : String.valueOf(ReaderLocation.LOCATION_TYPE_ARTICLE));
                to.setLocation(link[4]);
                // The target reader id is copied as written, including null, and is not checked
                // against the list of readers.
                to.setReaderId(link[3]);
                source.addLink(from, to);
            }
        }
    }
}
