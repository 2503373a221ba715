package com.ralvilin.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class FileUtil {
	/**
	 * True for an existing file or folder.
	 */
	public static boolean fileExist(String strPath) {
		return new File(strPath).exists();
	}

	public static boolean delFile(String strPath) {
		File file = new File(strPath);
		return file.isFile() && file.delete();
	}

	/**
	 * Removes the folder and everything below it. A missing folder is left alone.
	 */
	public static void delAllFile(String strFolder) throws IOException {
		File folder = new File(strFolder);
		File[] subFiles = folder.listFiles();
		if (subFiles != null) {
			for (File sub : subFiles) {
				if (sub.isDirectory()) {
					delAllFile(sub.getPath());
				} else if (!sub.delete()) {
					throw new IOException("cannot delete " + sub);
				}
			}
		}
		if (folder.exists() && !folder.delete()) {
			throw new IOException("cannot delete " + folder);
		}
	}

	public static boolean folderExistOrCreate(String strFolder) {
		return Download.folderExistOrCreate(strFolder);
	}

	/**
	 * Creates or overwrites the file with the given text.
	 */
	public static void createFile(String strPath, String strContent) throws IOException {
		OutputStream out = new FileOutputStream(strPath);
		try {
			out.write(strContent.getBytes());
		} finally {
			out.close();
		}
	}

	public static boolean createFolder(String strFolder) {
		return new File(strFolder).mkdirs();
	}

	/**
	 * Creates every missing level of the path.
	 */
	public static boolean createFolders(String strFolder) {
		return new File(strFolder).mkdirs();
	}

	/**
	 * Returns the whole file decoded with strCharset. Lines are joined without separators, so that
	 * a record spread over several lines still matches a one-line pattern.
	 */
	public static String readTxt(String strPath, String strCharset) throws IOException {
		StringBuilder strBuf = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				new FileInputStream(strPath), strCharset));
		try {
			String strLine;
			while ((strLine = reader.readLine()) != null) {
				strBuf.append(strLine);
			}
		} finally {
			reader.close();
		}
		return strBuf.toString();
	}

	/**
	 * Copies strSrc to strDest, overwriting it.
	 */
	public static void copyFile(String strSrc, String strDest) throws IOException {
		InputStream in = new FileInputStream(strSrc);
		try {
			OutputStream out = new FileOutputStream(strDest);
			try {
				byte[] buffer = new byte[4096];
				int iLen;
				while ((iLen = in.read(buffer)) != -1) {
					out.write(buffer, 0, iLen);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
