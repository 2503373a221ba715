/*
 * Builds the catalogue zip at RingUtil's zip path from pairs of entry name and gb2312 text. It
 * then checks that Protocals reads folder and file index records from that zip. It also checks
 * that an entry whose path climbs out of the temp folder is not unpacked. Device.setUp runs before
 * each test, and the Protocals instance comes from the application's resources.
 */
package com.ralvilin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import com.ralvilin.host.AppRunner;
import com.ralvilin.host.Device;
import com.solsaren.Xmas.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The catalogue index read from the downloaded zip. */
@RunWith(AppRunner.class)
public class ProtocalsTest {
	private Protocals protocals;
	private String root;

	@Before
	public void setUp() {
		Device.setUp();
		Resources res = RuntimeEnvironment.getApplication().getResources();
		protocals = Protocals.getInstance(res);
		root = res.getString(R.string.url_root);
	}

	/**
	 * Entries alternate between name and content, so an odd count makes entries[i + 1] throw. The
	 * temp folder is created before the zip file is opened.
	 */
	private static void zip(String... entries) throws Exception {
		new File(RingUtil.getTempPath()).mkdirs();
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(RingUtil.getZipFilePath()));
		for (int i = 0; i < entries.length; i += 2) {
			out.putNextEntry(new ZipEntry(entries[i]));
			out.write(entries[i + 1].getBytes("gb2312"));
		}
		out.close();
	}

	@Test
	public void foldersAndFilesAreToldApartAndEachRecordRead() throws Exception {
		zip("ringtone_xml/index1.xml",
				"<List>\n<Item><name>Pop</name><FileSum>12</FileSum></Item>\n"
						+ "<Item><name>Rock</name><FileSum>3</FileSum></Item>\n</List>",
				"ringtone_xml/Pop/Dance/index1.xml",
				"<Item><name>a.mp3</name><Type>File</Type><FileSize>20</FileSize><Duration>9</Duration></Item>\n"
						+ "<Item><name>b.mp3</name><Type>File</Type><FileSize>30</FileSize><Duration>8</Duration></Item>");
		// The top index lists folders with FileSum counts, so bfolder is true and strSize takes
		// the FileSum text, for example "3" for Rock.
		Protocals.MyInfo top = protocals.getCategoryInfos(root);
		assertTrue(top.bfolder);
		assertEquals(2, top.list.size());
		assertEquals("Rock", top.list.get(1).strname);
		assertEquals("3", top.list.get(1).strSize);
		// A path ending in Pop/Dance/ reads that folder's own index. Because the folder holds File
		// items, bfolder is false, and strparentdir is the part below the root with no slashes at
		// either end.
		Protocals.MyInfo leaf = protocals.getCategoryInfos(root + "/Pop/Dance/");
		assertFalse(leaf.bfolder);
		assertEquals("Pop/Dance", leaf.strparentdir);
		assertEquals("b.mp3", leaf.list.get(1).strname);
		assertEquals("8", leaf.list.get(1).strduration);
	}

	@Test
	public void anEntryLeavingTheTempFolderIsNotUnpacked() throws Exception {
		zip("ringtone_xml/../../escape/index1.xml", "<name>x</name><FileSum>1<");
		assertEquals("", Protocals.getWebContent(root + "/../../escape/index1.xml"));
		assertFalse(new File(RingUtil.getTempPath() + "../escape/index1.xml").exists());
	}
}
