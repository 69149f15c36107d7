package com.ralvavan.dp.reader.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.Spread;
import com.ralvavan.dp.reader.model.TocContent;
import com.ralvavan.dp.reader.model.layoutelements.LEElementQuizzDescription;
import com.ralvavan.dp.reader.model.locations.PagePositionLocation;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * The sample comic is read into a document, with its table of contents and its quiz.
 */
@RunWith(RobolectricTestRunner.class)
public class AVEDocumentParserTest {

    @Rule
    public TemporaryFolder _temp = new TemporaryFolder();
    private File _folder;
    private Context _context;

    @Before
    public void setUp() throws IOException {
        _folder = _temp.newFolder("comic");
        FileUtils.copyDirectory(new File("stubs/server/data/comic"), _folder);
        _context = RuntimeEnvironment.getApplication();
    }

    private AVEDocument parse() throws IOException {
        String path = _folder.getPath();
        Constants.AVEDocumentType type = AVEDocumentParser.getDocumentType(path);
        return AVEDocumentParserFactory.getFactory().getDocumentParser(_context, type, path, null).parseDocument();
    }

    private File manifest() {
        return new File(_folder, AVEMagDocumentParser.MANIFEST_FILE_NAME);
    }

    @Test
    public void sampleComicParsesIntoItsArticlesPagesAndScenes() throws IOException {
        AVEDocument document = parse();

        assertEquals(Constants.AVEDocumentType.AVEDocumentTypeMag, document.getDocumentType());
        assertEquals("Dark Juju", document.getDocTitle());
        assertEquals(2, document.getArticles().size());
        assertEquals("Chapter 1: The moon", document.getArticle(1).getTitle());
        assertEquals(new File(_folder, "pages/p1.png").getPath(), document.getArticle(0).getPages().get(0).getImagePath());
        Spread scene = document.getScenes().get("s1");
        assertEquals(2, document.getArticle(1).getPages().size());
        assertSame(scene, document.getArticle(1).getPages().get(0));
        assertEquals(2, scene.getPages().size());
        // A spread without a size takes its pages' widths side by side.
        assertEquals(600, scene.getSize().width, 0);
        assertEquals(400, scene.getSize().height, 0);
        // Every page is listed under the downloadable part it comes in.
        Page cover = document.getArticle(0).getPages().get(0);
        assertTrue(document.getParts().values().iterator().next().contains(cover));
        int listed = 0;
        for (List<Page> pages : document.getParts().values())
            listed += pages.size();
        assertEquals(4, listed);
        assertEquals(2, document.getReaders().size());
    }

    @Test
    public void tableOfContentsIsATreeWithPageLocations() throws IOException {
        AVEDocument document = parse();
        TocContent toc = document.getTocContent();

        assertEquals("Dark Juju", toc.getTitle());
        List<TocContent> entries = toc.getChildren();
        assertEquals(3, entries.size());
        assertEquals("Cover", entries.get(0).getTitle());
        TocContent chapter = entries.get(1);
        assertEquals("1,0,0", chapter.getReaderLocation().getLocation());
        // The quiz anchor becomes the page of its spread that the scene shows: the right-hand one.
        TocContent quiz = chapter.getChildren().get(0);
        assertEquals("Quiz", quiz.getTitle());
        assertTrue(quiz.getReaderLocation() instanceof PagePositionLocation);
        assertEquals("1,0,1", quiz.getReaderLocation().getLocation());
        assertEquals("3", document.getPageForLocation(_context, quiz.getReaderLocation()).getName());
        assertEquals("1,1,0", entries.get(2).getReaderLocation().getLocation());
    }

    @Test
    public void quizComesWithItsQuestionChoicesAnswersAndScores() throws IOException {
        LEElementQuizzDescription quiz = (LEElementQuizzDescription) parse().getScenes().get("s1").getLayoutElements().get(0);

        assertEquals("q1", quiz.getID());
        assertEquals("q1", quiz.getElementQuizId());
        assertEquals("multichoice", quiz.getElementType());
        assertEquals("What colour is the moon?", quiz.getQuestion());
        assertEquals("Pick one", quiz.getDefaultText());
        assertEquals(Arrays.asList("Red", "Yellow", "Blue"), quiz.getChoices());
        assertEquals(Arrays.asList("Yellow"), quiz.getCorrectAnswer());
        assertEquals(2.0, quiz.getScores().get("Yellow"), 0);
        assertEquals(-1.0, quiz.getScores().get("Blue"), 0);
        assertEquals(0xC0202020, quiz.getBackgroundColor());
        assertEquals("quiz", quiz.getTextStyle().getId());
    }

    @Test
    public void brokenInputIsRefusedOrLeftOut() throws IOException {
        // A quiz that can't be read is left out, the rest of the document is read.
        String xml = FileUtils.readFileToString(manifest(), "UTF-8");
        FileUtils.writeStringToFile(manifest(), xml.replace("#202020C0", "not a colour"), "UTF-8");
        AVEDocument document = parse();
        assertTrue(document.getScenes().get("s1").getLayoutElements().isEmpty());
        assertEquals(2, document.getArticle(1).getPages().size());

        // An entry showing nothing is dropped; an anchor that names nothing stays as it is.
        File toc = new File(_folder, "toc.xml");
        FileUtils.writeStringToFile(toc, "<contents><title>T</title><content location=\"0,0,0\"/>"
                + "<content location=\"nowhere\" locationType=\"1\"><title>X</title></content></contents>", "UTF-8");
        List<TocContent> entries = new TocContentParser(document, toc.getPath()).parseDocument().getChildren();
        assertEquals(1, entries.size());
        assertEquals("nowhere", entries.get(0).getReaderLocation().getLocation());
        assertEquals(ReaderLocation.LOCATION_TYPE_ANCHOR, entries.get(0).getReaderLocation().getLocationType());
        // A table of contents that can't be read gives none.
        assertNull(new TocContentParser(document, new File(_folder, "missing.xml").getPath()).parseDocument());

        FileUtils.writeStringToFile(manifest(), "<document><article>", "UTF-8");
        try {
            parse();
            fail("a broken manifest was read");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Bad manifest"));
        }

        // Without its manifest the folder is no known document, and no parser reads it.
        manifest().delete();
        assertEquals(Constants.AVEDocumentType.AVEDocumentTypeUnknown, AVEDocumentParser.getDocumentType(_folder.getPath()));
        assertNull(AVEDocumentParserFactory.getFactory().getDocumentParser(_context, Constants.AVEDocumentType.AVEDocumentTypeUnknown, _folder.getPath(), null));
        try {
            new AVEMagDocumentParser(_context, _folder.getPath(), null).parseDocument();
            fail("a missing manifest was read");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Can't open"));
        }
    }
}
