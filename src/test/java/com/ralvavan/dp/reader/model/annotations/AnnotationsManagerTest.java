package com.ralvavan.dp.reader.model.annotations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.ralvavan.dp.reader.model.locations.PagePositionLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/**
 * Bookmarks and notes of a document are kept on disk for the next reading.
 */
@RunWith(RobolectricTestRunner.class)
public class AnnotationsManagerTest {

    @Test
    public void bookmarksAndNotesSurviveANewManager() {
        Context context = RuntimeEnvironment.getApplication();
        AnnotationsManager manager = new AnnotationsManager(context, "/data/zaves/42");
        manager.load();
        PagePositionLocation page = new PagePositionLocation(1, 0, 1);
        IAnnotation bookmark = manager.createBookmark(page, "The quiz", Collections.singletonMap("page", "3"));
        manager.save(bookmark);
        IAnnotation note = manager.createNote(new PagePositionLocation(0, 0, 0), "Cover", "Nice moon", null);
        manager.save(note);
        IAnnotation dropped = manager.createNote(new PagePositionLocation(1, 1, 0), "End", "gone", null);
        manager.save(dropped);
        manager.delete(dropped);

        AnnotationsManager reopened = new AnnotationsManager(context, "/data/zaves/42");
        reopened.load();
        assertEquals(2, reopened.getAnnotations().size());
        IAnnotation kept = reopened.getBookmark(new PagePositionLocation(1, 0, 1));
        assertEquals(bookmark.getId(), kept.getId());
        assertEquals("The quiz", kept.getTitle());
        IAnnotation keptNote = reopened.getAnnotations().toArray(new IAnnotation[0])[1];
        assertEquals(IAnnotation.Type.NOTE, keptNote.getType());
        assertEquals("Nice moon", keptNote.getText());
        assertEquals("0,0,0", keptNote.getLocation().getLocation());
        // Another document has its own annotations.
        AnnotationsManager other = new AnnotationsManager(context, "/data/zaves/43");
        other.load();
        assertNull(other.getBookmark(page));
    }
}
