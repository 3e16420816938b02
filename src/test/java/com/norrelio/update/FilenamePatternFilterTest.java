/*
 * Checks that FilenamePatternFilter matches a regex against the whole entry name and also filters
 * by entry type, by listing a temporary folder through it.
 */
package com.norrelio.update;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;

public class FilenamePatternFilterTest {
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	@Test
	public void matchesWholeNameOfFileOrFolder() throws IOException {
		mFolder.newFolder("sda1");
		mFolder.newFolder("xsda1");
		mFolder.newFile("sdb2");
		mFolder.newFile("update.PKG");
		mFolder.newFile(".hidden.pkg");
		mFolder.newFolder("folder.pkg");
		File dir = mFolder.getRoot();

		// xsda1 fails the whole-name match and sdb2 is a file; .hidden.pkg fails the leading
		// non-dot rule and folder.pkg is a directory.
		assertArrayEquals(new String[] { "sda1" }, dir.list(new FilenamePatternFilter(
				"sd[a-z]([0-9])*", FilenamePatternFilter.IS_DIRECTORY)));
		assertArrayEquals(new String[] { "update.PKG" }, dir.list(new FilenamePatternFilter(
				"[^\\.].+\\.[pP][kK][gG]", FilenamePatternFilter.IS_FILE)));
	}
}
