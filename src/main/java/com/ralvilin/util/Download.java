/*
 * Downloads a URL, or a byte range of it, into a local file on its own thread, with pause, stop
 * and a limited number of retries. A constructor records the range and opens the output file and a
 * URLConnection through initDownload. run then enters runControl, which counts attempts in iRun
 * and either calls runCont or gives up by clearing flag and closing the output. runCont
 * reconnects, asks for the range from startPos, and streams 1 KB blocks into fsOutput while
 * advancing startPos, bytesum and percent, so each retry resumes where the last one stopped. Other
 * threads steer it through runIntercept and runStop, and read progress through getPercent,
 * getBytesum and isFlag.
 */
package com.ralvilin.util;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class Download extends Thread {
	private int byteread = 0;
	private long bytesum = 0;
	private int timeout;
	private String desFile;
	private String tmpFile;
	private FileOutputStream fsOutput;

	/**
	 * startPos is advanced after every written block, so it marks the next byte to request; an
	 * endPos below 0 means the length is unknown and the range is sent open.
	 */
	private long startPos = -1;
	private long endPos = -1;
	/**
	 * downSize is the expected byte count: endPos - startPos + 1 in the range constructor, and the
	 * server's content length (-1 when unknown) in the whole-file constructor.
	 */
	private long downSize;
	private int index = 0;
	private volatile double percent;
	private int percntInt;
	private String webURL;
	/**
	 * flag turns false when a step fails or retries run out; intercept and stop are set from other
	 * threads through runIntercept and runStop and polled inside the read loop, hence volatile.
	 */
	private volatile boolean flag = true;

	private volatile boolean intercept = false;

	private volatile boolean stop = false;
	URL url;
	URLConnection conn = null;

	public Download(int index, long startPos, long endPos, String strWebURL,
			String strDesFile) {
		this.startPos = startPos;
		this.endPos = endPos;
		// For example, startPos 1024 and endPos 2047 give downSize 1024.
		downSize = endPos - startPos + 1;
		this.index = index;
		this.desFile = new String(strDesFile);
		this.webURL = new String(strWebURL);
		initDownload(strWebURL);
	}

	/**
	 * Whole-file constructor: the size comes from the connection's content length, so initDownload
	 * must open the connection before getFileSize is called.
	 */
	public Download(int index, String strWebURL, String strDesFile) {
		this.index = index;
		this.desFile = new String(strDesFile);
		try {
			FileUtil.createFolders(getFolder(desFile));
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.webURL = new String(strWebURL);
		initDownload(strWebURL);
		downSize = getFileSize(strWebURL);
		this.startPos = 0;
		// With a content length of 5000 the range is 0..4999; with an unknown length of -1, endPos
		// becomes -2 and runCont sends an open range.
		this.endPos = downSize - 1;
	}

	@Override
	public void run() {
		runControl();
	}

	/**
	 * Each call counts one attempt before checking it. iRun starts at 1, so runCont runs at most
	 * nine times (iRun 2 to 10) before the next count ends the download; the pause path undoes its
	 * count.
	 */
	private void runControl() {
		iRun++;
		if (iRun > iRunTotle) {
			this.setFlag(false);
			closeOutput();
		} else {
			runCont();
		}
	}

	/**
	 * Returns true in both branches, whether or not mkdirs succeeds.
	 */
	public static boolean folderExistOrCreate(String folderPath) {
		boolean exist = false;
		File file = new File(folderPath);
		if (!file.exists()) {
			file.mkdirs();
			exist = true;
		} else {
			exist = true;
		}
		return exist;
	}

	public static boolean fileRename(String fileSrc, String fileDest) {
		File file = new File(fileSrc);
		File fileDes = new File(fileDest);
		return file.renameTo(fileDes);
	}

	/**
	 * Opening the FileOutputStream truncates any existing file at desFile, so a new Download
	 * always starts writing at byte 0 of that file, whatever startPos is.
	 */
	private void initDownload(String strWebURL) {
		// The parent folders of desFile are created when missing.
		File parentTmp = new File(desFile).getParentFile();
		if (parentTmp != null) {
			folderExistOrCreate(parentTmp.getPath());
		}
		try {
			tmpFile = this.desFile;
			fsOutput = new FileOutputStream(tmpFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			this.setFlag(false);
		}
		try {
			url = new URL(strWebURL);
			try {
				conn = null;
				conn = url.openConnection();
			} catch (SocketTimeoutException e2) {
				this.setFlag(false);
			} catch (IOException e1) {
				e1.printStackTrace();
				this.setFlag(false);
			}
		} catch (MalformedURLException ee) {
			ee.printStackTrace();
			this.setFlag(false);
		}
	}

	/**
	 * getContentLength returns -1 when the server sends no length; a null conn lands in the catch
	 * and yields 0.
	 */
	private int getFileSize(String strWebURL) {
		int fTmp = 0;
		try {
			fTmp = conn.getContentLength();
		} catch (Exception e1) {
			e1.printStackTrace();
			this.setFlag(false);
		}
		return fTmp;
	}

	private int iRun = 1; // 已经运行次数
	private int iRunTotle = 10; // 总运行次数
	private void runCont() {
		try {
			conn = null;
			conn = url.openConnection();
			// Each attempt opens a fresh connection, so the 10 s connect and 20 s read timeouts
			// are set again every time.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
		} catch (SocketTimeoutException e2) {
			runControl();
			return;
		} catch (IOException e11) {
			// a missing connection is retried below
			e11.printStackTrace();
		} finally {
			// This runs even when opening failed with a non-timeout IOException; conn is then null
			// and the attempt is retried.
			InputStream inStream = null;
			try {
				if (conn == null) {
					throw new IOException("no connection");
				}
				NumberFormat formatter = new DecimalFormat("0");
				// DecimalFormat("0") writes the positions as plain integers, for example
				// "bytes=1024-2047".
				// When the length is unknown the range is left open.
				String strRange = "bytes=" + formatter.format(startPos)
						+ "-" + (endPos >= 0 ? formatter.format(endPos) : "");
				conn.setRequestProperty("Range", strRange);
				// This only records the configured connect timeout (10000 ms) for getTimeOut;
				// nothing is measured.
				timeout = conn.getConnectTimeout();
				inStream = conn.getInputStream();
				byte[] buffer = new byte[1024];
				while ((byteread = inStream.read(buffer)) != -1) {
					// Stop is checked before bytesum counts the block, and that block is never
					// written.
					if (this.stop) {
						iRun=iRunTotle;
						this.setFlag(false);
						break;
					}
					// A pause drops the block just read and waits until it is lifted or the
					// download stopped; it then reconnects at startPos through runControl, which
					// does not count it as an attempt.
					if (this.intercept) {
						while (this.intercept && !this.stop) {
							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								break;
							}
						}
						iRun--;
						runControl();
						break;
					} else {
						bytesum += byteread;
						// Completion is detected by exact equality, so with an unknown size of -1
						// this branch never fires, and the 100% is set after end of stream
						// instead.
						if (bytesum == downSize) {
							if (!this.tmpFile.equals(this.desFile)) {
								fileRename(this.tmpFile, this.desFile);
							}
							this.setPercent(100);
						} else if (downSize > 0) {
							// Example: 512 of 2048 bytes gives 25.0.
							this.setPercent((double) bytesum / downSize * 100);
						}

						fsOutput.write(buffer, 0, byteread);
						// startPos follows the written bytes, so a reconnect asks only for the
						// rest, while bytesum keeps counting across attempts.
						startPos += byteread;
					}
				}
				inStream.close();
				// byteread is -1 only when the stream ended normally; after a stop or pause it
				// holds the last block size, so the output stays open here.
				if (byteread == -1) {
					if (downSize < 0) {
						this.setPercent(100);
					}
					closeOutput();
				}
				if (stop) {
					// 要验证一下关系
					closeOutput();
					conn = null;
					url = null;
				}

			} catch (IOException e1) {
				// A read or connect failure closes the input and starts another counted attempt
				// from the current startPos.
				if (inStream != null) {
					try {
						inStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				runControl();
				return;
			}
		}
	}

	private void closeOutput() {
		if (fsOutput != null) {
			try {
				fsOutput.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	// 暂停
	public void runIntercept(boolean iFlag) {
		intercept = iFlag;
	}

	// 停止
	public void runStop(boolean iFlag) {
		stop = iFlag;
	}

	/**
	 * Rounds half up by adding 0.5 and cutting the decimal text at the point: 12.6 becomes 13.1
	 * and then 13.
	 */
	public int getInt(double b) {
		int a;
		b = b + 0.5;
		String strb = b + "";
		strb = strb.substring(0, strb.indexOf('.'));
		a = Integer.parseInt(strb);
		return a;
	}

	public double getPercent() {
		return percent;
	}

	public int getTimeOut() {
		return timeout;
	}

	public void setPercent(double percent) {
		this.percent = percent;
	}

	public boolean isFlag() {
		return flag;
	}

	public void setFlag(boolean flag) {
		this.flag = flag;
	}

	public long getStartPos() {
		return startPos;
	}

	/**
	 * These setters take int, so positions above Integer.MAX_VALUE cannot be set through them.
	 */
	public void setStartPos(int startPos) {
		this.startPos = startPos;
	}

	public long getEndPos() {
		return endPos;
	}

	public void setEndPos(int endPos) {
		this.endPos = endPos;
	}

	public long getBytesum() {
		return bytesum;
	}

	/**
	 * For /sdcard/a/b.mp3 this returns /sdcard/a; a name without '/' makes substring throw, which
	 * the constructor's catch absorbs.
	 */
	private String getFolder(String strFileName) {
		String strFolderName;
		strFolderName = strFileName.substring(0, strFileName.lastIndexOf("/"));
		Log.v("zxl", "strFolderName = " + strFolderName);
		return strFolderName;
	}
}
