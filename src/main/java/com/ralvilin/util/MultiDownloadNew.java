package com.ralvilin.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Downloads webUrl into destFile with threadCount Download threads, one byte range each, written
 * to part files in tmpDir. The parts are joined in order and moved to destFile, and only then does
 * getPercntInt() report 100. A failed or stopped download leaves no file at destFile and stays
 * below 100.
 */
public class MultiDownloadNew extends Thread {
	private int threadCount;
	private String webUrl;
	private String destFile;
	private String tmpDir;
	private volatile int percntInt = 0;
	private volatile boolean stop = false;
	private ArrayList<Download> mParts = new ArrayList<Download>();

	public MultiDownloadNew(int threadCount, String webUrl, String destFile,
			String tmpDir) {
		this.threadCount = threadCount;
		this.webUrl = webUrl;
		this.destFile = destFile;
		this.tmpDir = tmpDir;
	}

	@Override
	public void run() {
		String strPart = tmpDir + destFile.substring(destFile.lastIndexOf("/") + 1)
				+ ".part";
		try {
			FileUtil.createFolders(tmpDir);
			FileUtil.createFolders(destFile.substring(0, destFile.lastIndexOf("/")));
			long lTotal = getLength();
			if (lTotal <= 0)
				return;
			int iCount = (int) Math.max(1, Math.min(threadCount, lTotal));
			long lBlock = lTotal / iCount;
			for (int i = 0; i < iCount; i++) {
				long lEnd = (i == iCount - 1) ? lTotal - 1 : (i + 1) * lBlock - 1;
				Download part = new Download(i, i * lBlock, lEnd, webUrl, strPart + i);
				synchronized (this) {
					mParts.add(part);
					if (stop)
						return;
				}
				part.start();
			}
			// Waits for every part thread to end; a part's percent can read 100 before its last
			// block is written.
			for (Download part : mParts) {
				while (part.isAlive() && !stop) {
					part.join(200);
					percntInt = (int) Math.min(99, getWritten(mParts, lBlock) * 100 / lTotal);
				}
			}
			// A complete part has written exactly its range, so its position has passed its end.
			for (int i = 0; i < iCount; i++) {
				Download part = mParts.get(i);
				long lSize = part.getEndPos() - i * lBlock + 1;
				if (stop || part.getStartPos() != part.getEndPos() + 1
						|| new File(strPart + i).length() != lSize)
					return;
			}
			String strJoined = strPart + "s";
			OutputStream out = new FileOutputStream(strJoined);
			try {
				for (int i = 0; i < iCount; i++) {
					InputStream in = new FileInputStream(strPart + i);
					try {
						byte[] buffer = new byte[4096];
						int iLen;
						while ((iLen = in.read(buffer)) != -1)
							out.write(buffer, 0, iLen);
					} finally {
						in.close();
					}
				}
			} finally {
				out.close();
			}
			if (stop)
				return;
			if (!Download.fileRename(strJoined, destFile))
				FileUtil.copyFile(strJoined, destFile);
			percntInt = 100;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			for (int i = 0; i < mParts.size(); i++)
				FileUtil.delFile(strPart + i);
			FileUtil.delFile(strPart + "s");
		}
	}

	private long getLength() throws Exception {
		URLConnection conn = new URL(webUrl).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(20000);
		long lLength = conn.getContentLengthLong();
		if (conn instanceof HttpURLConnection)
			((HttpURLConnection) conn).disconnect();
		return lLength;
	}

	/**
	 * Counts the bytes written so far: each part's position moves only by the bytes it wrote.
	 */
	private static long getWritten(ArrayList<Download> parts, long lBlock) {
		long lSum = 0;
		for (int i = 0; i < parts.size(); i++)
			lSum += parts.get(i).getStartPos() - i * lBlock;
		return lSum;
	}

	public int getPercntInt() {
		return percntInt;
	}

	public void stopRun() {
		stop = true;
		synchronized (this) {
			for (Download part : mParts)
				part.runStop(true);
		}
	}
}
