/*
 * Loads directory listings for a ringtone catalogue and parses them into MyInfo and CategoryInfo
 * objects with regular expressions. getCategoryInfos builds the index1.xml path under a catalogue
 * URL. getWebContent maps that URL to an entry under ringtone_xml/ in the locally stored zip and
 * reads it through MyZipFile, and matchFolder or matchFile turn the text into lists. Resources are
 * held statically and set by the first getInstance call, so getInstance must run before
 * getWebContent or getCategoryInfos, which read R.string.url_root. getWebContent1 fetches text
 * over HTTP instead.
 */
package com.ralvilin.util;

import android.content.res.Resources;
import android.util.Log;

import com.solsaren.Xmas.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Protocals {
	private static Protocals  protocals = null;
	private static Resources res;
	
	/**
	 * The resource argument is stored only when the instance is created; later calls ignore it.
	 */
	public static Protocals getInstance(Resources resource) {
		synchronized (Protocals.class) {
			if( protocals == null ) {
				protocals = new Protocals();				
				res = resource;
			}
			return protocals;
		}
	}

	/**
	 * res keeps its value until a later getInstance creates a new instance and replaces it.
	 */
	public static void releaseInstance() {
		synchronized (Protocals.class) {
			if( protocals != null ) {
				protocals = null;
			}
		}
	}
	
	
	
	
	public static String getWebContent(String strURL) {
		Log.v("zxl", "getWebContent getWebContent: strURL="+strURL);
		final String url=res.getString(R.string.url_root);
		String strRelaDir="ringtone_xml/"+getRelativeDir(strURL,url);
		Log.v("zxl", "getWebContent getWebContent: strRelaDir="+strRelaDir);
		String strZipTmp=RingUtil.getZipFilePath();
		MyZipFile zipFile = new MyZipFile(strZipTmp);
		return zipFile.getSubZip(strRelaDir);
		
	}
	
	
	/**
	 * Returns null for any status other than 200 and for any exception; lines are decoded as
	 * GB2312 and rejoined with CRLF, so a non-empty result ends with CRLF.
	 */
	public static String getWebContent1(String strURL) {
		Log.v("zxl", "getWebContent getWebContent: strURL="+strURL);
		final int CONNECT_TIMEOUT=10000;
		final String strDecode="gb2312";
		final String strEnter="\r\n";
		HttpURLConnection conn = null;
		try {
			StringBuffer html = new StringBuffer();
			URL url = new URL(strURL);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setDoOutput(true);
			if (conn.getResponseCode() != 200)
				return null;
			BufferedReader bReader = new BufferedReader(new InputStreamReader(
	    	    conn.getInputStream(), strDecode));
			String strTmp = null;
			while ((strTmp = bReader.readLine()) != null)
				html.append(strTmp).append(strEnter);
			bReader.close();
			conn.disconnect();
			
			return html.toString();
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
	
	protected Matcher RegMatchSplit(String strcontent, String strRegex) {
    	// CASE_INSENSITIVE lets <Name> match <name>; without DOTALL the .*? parts do not cross
    	// line breaks, so each record's tags must sit on one line.
    	Pattern pattern = Pattern.compile(strRegex, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    	Matcher matcher = pattern.matcher(strcontent);
    	return matcher;
    }
	
	public MyInfo getCategoryInfos(String strURLDir) {
		Log.v("zxl", "getCategoryInfos: strURLDir="+strURLDir);
		String strFileName = "index1.xml";
		String strUrl;
		if( strURLDir.endsWith("/") )
			strUrl = strURLDir + strFileName;
		else
			strUrl = strURLDir + "/" + strFileName;

		String strcontent = getWebContent(strUrl);
		MyInfo myInfo = new MyInfo();
		if(strcontent==null)
			myInfo = null;
		else{
			// A listing counts as a folder unless the exact text <Type>File</Type> occurs
			// anywhere; this test is case-sensitive, unlike the regexes.
			boolean bFolder = strcontent.indexOf("<Type>File</Type>") == -1;	//是否是文件夹
			myInfo.bfolder = bFolder;
			// strparentdir is the catalogue path relative to url_root, with no leading or trailing
			// slash.
			myInfo.strparentdir = getRelativeDir(strURLDir , res.getString(R.string.url_root));
			if( bFolder ) {
				//如果是文件夹，搜索目录
				String strRegex = "<name>(.*?)</name>.*?<FileSum>(.*?)<";
				myInfo.list = matchFolder(strcontent, strRegex);
			}
			else {
				//如果是文件，搜索文件
				String strRegex = "<name>(.*?)</name>.*?<FileSize>(.*?)</FileSize>.*?<Duration>(.*?)<";
				myInfo.list = matchFile(strcontent,strRegex);
			}
		}
		return myInfo;
	}
	
	protected List matchFolder( String strcontent, String strRegex ) {
		Matcher matchs;
		matchs = RegMatchSplit(strcontent, strRegex);
		List<CategoryInfo> list = new ArrayList<CategoryInfo>();
		while( matchs.find() ) {
			// groupCount is fixed by the pattern, 2 here and 3 for the file regex, so these checks
			// skip every match only when a pattern with fewer groups is passed.
			int count = matchs.groupCount();
			if( count < 2 )
				continue;
			CategoryInfo info = new CategoryInfo();
			info.strduration=null;
			for( int i = 1; i <= count; i++ ) {
				switch( i ) {
				case 1: 
					info.strname =  matchs.group(i);
					break;
				case 2: 
					info.strSize =  matchs.group(i);
					break;
				}
			}
			list.add(info);
		}
		return list;
		
	}
	protected List matchFile( String strcontent, String strRegex ) {
		Matcher matchs;
		matchs = RegMatchSplit(strcontent, strRegex);
		List<CategoryInfo> list = new ArrayList<CategoryInfo>();
		while( matchs.find() ) {
			int count = matchs.groupCount();
			if( count < 3 )
				continue;
			CategoryInfo info = new CategoryInfo();
			for( int i = 1; i <= count; i++ ) {
				switch( i ) {
				case 1: 
					info.strname =  matchs.group(i);
					break;
				case 2: 
					info.strSize =  matchs.group(i);
					break;
				case 3: 
					info.strduration =  matchs.group(i);
					break;
				}
			}
			list.add(info);
		}
		return list;
		
	}

	public class MyInfo {
		public boolean bfolder;
		public String strparentdir;
		public List<CategoryInfo> list;
		
	}
	/**
	 * Folder listings fill strname and strSize (from FileSum) and leave strduration null; file
	 * listings also set strSize from FileSize and strduration from Duration.
	 */
	public class CategoryInfo{
		public String strname;
		public String strSize;
		public String strduration;
	}
	
	public static String getRelativeDir(String strURL, String strRoot ) {
		String strRelative;
		if( strURL.length() <= strRoot.length() )
			strRelative = "";
		else {
			strRelative = strURL.substring( strURL.indexOf(strRoot) + strRoot.length() );
			if( strRelative.length() > 0  ) {
				if( strRelative.startsWith("/") )
					strRelative = strRelative.substring(1);
				if( strRelative.endsWith("/") )
					strRelative = strRelative.substring( 0, strRelative.length() - 1  );
			}
		}
		return strRelative;
	}
}
