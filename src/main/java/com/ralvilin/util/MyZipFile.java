/*
 * Reads one named entry out of a zip archive as GB2312 text. getSubZip extracts the entry once
 * into RingUtil's temp folder, after checking that the resolved path stays inside it, and then
 * reads the extracted file; later calls reuse that file. getSubZip1 decodes the entry straight
 * from the stream without writing anything. Both return an empty string when nothing matches or an
 * error is logged.
 */
package com.ralvilin.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class MyZipFile {
	private String _zipFile;

	/**
	 * Initialize a ZipFile object.
	 * 
	 * @param zipFile
	 *            the path name of a valid zip file.
	 */
	public MyZipFile(String zipFile) {
		_zipFile = zipFile;
		 Log.v("zxl", "ZipFile: _zipFile="+_zipFile);
	}

	public String getSubZip(String strEntry) {
		 Log.v("zxl", "fffgetSubZip: strEntry="+strEntry);
		 String strReturn="";
		ZipInputStream zin = null;
		try {
			FileInputStream fin = new FileInputStream(_zipFile);
			zin = new ZipInputStream(fin);
			ZipEntry ze = null;
			while ((ze = zin.getNextEntry()) != null) {
				Log.v("zxl", "Unzipping " + ze.getName()+" strEntry="+strEntry);
				// Entry names are compared exactly, including their folder prefix, for example
				// ringtone_xml/a/index1.xml.
				if (ze.getName().equals(strEntry)) {
					String strSubFile = RingUtil.getTempPath() + ze.getName();
					// The check runs before any write, so an entry whose name resolves outside the
					// temp folder ends the scan with an empty result.
					if (!isInsideFolder(RingUtil.getTempPath(), strSubFile)) {
						Log.e("zxl", "unzip: entry outside temp folder " + ze.getName());
						break;
					}
					// An already extracted file is never refreshed; it is read as it is.
					if (!FileUtil.fileExist(strSubFile)) {
						String strSubFold = strSubFile.substring(0,
								strSubFile.lastIndexOf("/"));
						FileUtil.createFolders(strSubFold);
						FileOutputStream fout = new FileOutputStream(strSubFile);
						// bDone stays false if copying throws, so the finally block closes and
						// deletes the partial file, and the next call extracts it again.
						boolean bDone = false;
						try {
							int c = zin.read();
							while (c != -1) {
								fout.write(c);
								c = zin.read();
							}
							zin.closeEntry();
							fout.close();
							bDone = true;
						} finally {
							if (!bDone) {
								try {
									fout.close();
								} catch (IOException e) {
								}
								new File(strSubFile).delete();
							}
						}
					}
					strReturn= FileUtil.readTxt(strSubFile,"gb2312");
					break;
				}
			}
			zin.close();
			
		} catch (Exception e) {
			Log.e("zxl", "unzip", e);
		} finally {
			if (zin != null) {
				try {
					zin.close();
				} catch (IOException e) {
				}
			}
		}
		 Log.v("zxl", "fffgetSubZip: strBuf.toString()="+strReturn);
		return strReturn;
	}

	private static boolean isInsideFolder(String strFolder, String strFile)
			throws IOException {
		String strBase = new File(strFolder).getCanonicalPath();
		String strPath = new File(strFile).getCanonicalPath();
		// Canonical paths drop the trailing slash and resolve .. segments, so the separator is
		// appended: with base /sdcard/ThirdRing/tmp, the file /sdcard/ThirdRing/tmp2/x is
		// rejected.
		return strPath.startsWith(strBase + File.separator);
	}

	public String getSubZip1(String strEntry) {
		 Log.v("zxl", "fffgetSubZip: strEntry="+strEntry);
		 StringBuffer strBuf = new StringBuffer();
		ZipInputStream zin = null;
		try {
			FileInputStream fin = new FileInputStream(_zipFile);
			zin = new ZipInputStream(fin);
			ZipEntry ze = null;
			while ((ze = zin.getNextEntry()) != null) {
				Log.v("zxl", "Unzipping " + ze.getName()+" strEntry="+strEntry);
				// The scan goes on after a match, so every entry with that name is appended to the
				// result.
				if (ze.getName().equals(strEntry)) {
					byte[] buffer = new byte[1024];
					int len;
					while ((len = zin.read(buffer)) != -1)
						strBuf.append(new String(buffer, 0, len, "gb2312"));
				}
			}
			zin.close();
			
		} catch (Exception e) {
			Log.e("zxl", "unzip", e);
		} finally {
			if (zin != null) {
				try {
					zin.close();
				} catch (IOException e) {
				}
			}
		}
		 Log.v("zxl", "fffgetSubZip: strBuf.toString()="+strBuf.toString());
		return strBuf.toString();
	}
}
