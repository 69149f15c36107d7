package com.ralvavan.dp.reader.readingmotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.parser.AVEMagDocumentParser;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The reading zone most shown on screen is found among the zones of the sample comic's cover.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadingMotionDetectorTest {

    @Rule
    public TemporaryFolder _temp = new TemporaryFolder();

    @Test
    public void zoneMostVisibleInTheRectIsDetected() throws Exception {
        File folder = _temp.newFolder("comic");
        FileUtils.copyDirectory(new File("stubs/server/data/comic"), folder);
        // The cover: a top-half zone and a bottom-half zone.
        Page cover = new AVEMagDocumentParser(RuntimeEnvironment.getApplication(), folder.getPath(), null)
                .parseDocument().getArticle(0).getPages().get(0);
        LayoutContainer container = new LayoutContainer(RuntimeEnvironment.getApplication());
        container.setPage(cover, 300, 400);
        Constants.Rect page = new Constants.Rect(100, 0, 300, 400);
        Constants.Size padding = new Constants.Size(0, 0);

        // Scrolled down: a quarter of the top zone and all of the bottom one are shown.
        ReadingMotionDetectEvent event = ReadingMotionDetector.detectReadingMotion(container, page, new Constants.Rect(100, 150, 300, 400), padding);
        assertEquals(0, event.getIndexRM());
        assertEquals(1, event.getIndexRZ());

        // Nothing of the page shown: no zone.
        assertNull(ReadingMotionDetector.detectReadingMotion(container, page, new Constants.Rect(500, 0, 100, 100), padding));
    }
}
