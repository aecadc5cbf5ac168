/*
 * Checks the upload-folder helpers of Source on a temporary folder: deleteUnuploadedFileSources
 * deletes every file whose name is not listed and keeps the listed ones, and deleteFileSource
 * deletes one file.
 */
package fr.quanenix.equipement.documentation.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.excalibur.source.impl.FileSource;
import org.junit.Test;

/** Clean-up of an upload folder. */
public class SourceTest {

	@Test
	public void filesNotUploadedAreDeletedAndListedOnesStay() throws Exception {
		File dir = Files.createTempDirectory("upload").toFile();
		for (String name : new String[] { "a.pdf", "b.doc", "c.tmp", "d.tmp" }) {
			new File(dir, name).createNewFile();
		}
		Source.deleteUnuploadedFileSources(new FileSource(dir.toURI().toString()), new String[] { "a.pdf", "b.doc" });
		String[] left = dir.list();
		// File.list gives no set order, so the names are sorted before comparing.
		Arrays.sort(left);
		assertArrayEquals(new String[] { "a.pdf", "b.doc" }, left);

		Source.deleteFileSource(new FileSource(new File(dir, "a.pdf").toURI().toString()));
		assertFalse(new File(dir, "a.pdf").exists());
	}
}
