/*
 * Builds a small nested folder tree with files inside a JUnit temporary folder and checks that
 * FileUtils.deleteDirectory removes the whole tree while its parent stays.
 */
package com.ralvavan.framework.utils.io;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Deleting a downloaded issue's folder.
 */
@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    @Test
    public void deleteDirectoryRemovesTheFolderWithEverythingInIt() throws Exception {
        File issue = _folder.newFolder("issue");
        File pages = new File(issue, "pages");
        assertTrue(pages.mkdirs());
        // Puts a file inside a subfolder, so the delete has to go down more than one level to
        // empty the tree.
        FileUtils.createSimpleLogFile(null, new File(pages, "1.jpg").getPath(), "page");
        FileUtils.createSimpleLogFile(null, new File(issue, "toc.xml").getPath(), "toc");

        assertTrue(FileUtils.deleteDirectory(issue.getPath()));
        assertFalse(issue.exists());
        assertTrue(_folder.getRoot().exists());
    }
}
