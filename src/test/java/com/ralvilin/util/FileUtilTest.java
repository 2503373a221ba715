/*
 * Checks FileUtil's folder, file, read and copy helpers against real files in a JUnit temporary
 * folder, which is removed after each test.
 */
package com.ralvilin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void delAllFileRemovesTheWholeTreeAndToleratesAMissingFolder() throws Exception {
		File root = new File(tmp.getRoot(), "ringtone_xml");
		FileUtil.createFolders(root + "/Carols/Choir");
		FileUtil.createFile(root + "/index1.xml", "top");
		FileUtil.createFile(root + "/Carols/Choir/index1.xml", "deep");
		FileUtil.delAllFile(root.getPath());
		assertFalse(FileUtil.fileExist(root.getPath()));
		// Deleting the now missing root a second time must not throw.
		FileUtil.delAllFile(root.getPath());
	}

	@Test
	public void readTxtDecodesTheCharsetAndJoinsTheLines() throws Exception {
		File file = tmp.newFile("index1.xml");
		FileOutputStream out = new FileOutputStream(file);
		// The text is written in gb2312 with a CRLF break, so readTxt must decode that charset and
		// drop the break when it joins the lines.
		out.write("<name>\u94c3\u58f0</name>\r\n<FileSum>2<".getBytes(Charset.forName("gb2312")));
		out.close();
		assertEquals("<name>\u94c3\u58f0</name><FileSum>2<",
				FileUtil.readTxt(file.getPath(), "gb2312"));
	}

	@Test
	public void copyFileOverwritesAndFileExistSeesFolders() throws Exception {
		File src = tmp.newFile("a.wav");
		Files.write(src.toPath(), new byte[] { 1, 2 });
		File dest = new File(tmp.getRoot(), "b.wav");
		Files.write(dest.toPath(), new byte[] { 9, 9, 9, 9 });
		// dest starts four bytes long, so a length of 2 afterwards shows the copy replaces the old
		// content rather than writing over its start.
		FileUtil.copyFile(src.getPath(), dest.getPath());
		assertEquals(2, dest.length());
		assertTrue(FileUtil.fileExist(tmp.getRoot().getPath()));
	}
}
