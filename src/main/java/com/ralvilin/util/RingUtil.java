/*
 * Builds storage paths for the ringtone app and installs an audio file as a system default sound.
 * Paths hang off external storage when it is mounted, and off /data otherwise. setRingtone copies
 * the file into a folder for its type with copyMP3 and registers the copy in MediaStore through
 * addRingtone. It then makes the returned content URI the default for that type, and a null URI
 * means false.
 */
package com.ralvilin.util;

import android.content.ContentValues;
import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;

public class RingUtil {
	public static final String strRingParentFolder = "/ThirdRing";
	public static final String strRingSubFolder = "/Audio";
	public static final String strRingtoneFolder = "/Ringtone";
	public static final String strNotificationFolder = "/Notification";
	public static final String strAlarmFolder = "/Alarm";
	public static final String strRingZipFile = "ringtone_xml.zip";
	public static final String strRingZipFold = "ringtone_xml";
	public static final String strRingIcoFoler = "/ico_img";
	public static final String strRingTmp = "/tmp";
	/**
	 * With external storage at /sdcard, getZipFilePath gives
	 * /sdcard/ThirdRing/tmp/ringtone_xml.zip and getTempPath gives /sdcard/ThirdRing/tmp/, whose
	 * trailing slash MyZipFile relies on when it appends entry names.
	 */
	public static String getRootPath() {
		String strRoot = "/data";
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			strRoot = Environment.getExternalStorageDirectory().toString();
		}
		return strRoot;
	}

	public static String getZipFilePath() {
		String strZipDest = getRootPath() + strRingParentFolder + strRingTmp
				+ "/" + strRingZipFile;
		return strZipDest;
	}
	
	public static String getTempPath() {
		String strZipDest = getRootPath() + strRingParentFolder + strRingTmp
				+ "/";
		return strZipDest;
	}

	/**
	 * Returns false when the copy or the MediaStore insert fails; the default is changed only once
	 * a URI exists.
	 */
	public static Boolean setRingtone(Context context, String strFilePath,
			int iType) {
		Log.v("newinfo", "RingUtil setRingtone called");
		boolean bRes = false;
		Uri localUri = addRingtone(context, strFilePath, iType);
		if (localUri != null) {
			RingtoneManager.setActualDefaultRingtoneUri(context, iType,
					localUri);
			bRes = true;
		}
		return bRes;
	}

	/**
	 * A failed copy makes copyMP3 return null, and new File(null) then throws inside the try, so
	 * any failure here ends as a null URI with nothing logged.
	 */
	private static Uri addRingtone(Context context, String strFilePath,
			int iType) {
		Uri uri = null;
		try {
			File file = new File(strFilePath);
			String strDest = copyMP3(file, iType);
			File destFile = new File(strDest);

			ContentValues contentValues = new ContentValues();
			contentValues.put("_data", strDest);
			contentValues.put("title", destFile.getName());
			contentValues.put("_size", Long.valueOf(destFile.length()));
			contentValues.put("mime_type", "audio/mp3");
			// Any other type sets no flags.
			if (iType == RingtoneManager.TYPE_ALARM) {
				contentValues.put("is_alarm", Boolean.valueOf(true));
				contentValues.put("is_notification", Boolean.valueOf(false));
				contentValues.put("is_ringtone", Boolean.valueOf(false));
				contentValues.put("is_music", Boolean.valueOf(false));
			} else if (iType == RingtoneManager.TYPE_NOTIFICATION) {
				contentValues.put("is_alarm", Boolean.valueOf(false));
				contentValues.put("is_notification", Boolean.valueOf(true));
				contentValues.put("is_ringtone", Boolean.valueOf(false));
				contentValues.put("is_music", Boolean.valueOf(false));
			} else if (iType == RingtoneManager.TYPE_RINGTONE) {
				contentValues.put("is_alarm", Boolean.valueOf(false));
				contentValues.put("is_notification", Boolean.valueOf(false));
				contentValues.put("is_ringtone", Boolean.valueOf(true));
				contentValues.put("is_music", Boolean.valueOf(false));
			}
			Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(strDest);
			// Deleting any row with the same _data first keeps a repeated call from adding a
			// second entry for the same path.
			context.getContentResolver().delete(contentUri,
					"_data=?", new String[] { strDest });
			uri = context.getContentResolver().insert(contentUri, contentValues);
		} catch (Exception e) {
		}
		return uri;
	}

	/**
	 * For TYPE_RINGTONE and /x/a.mp3, the copy goes to <root>/ThirdRing/Audio/Ringtone/a.mp3, and
	 * missing parent folders are created first.
	 */
	public static String copyMP3(File f, int type) {
		String strDest = getRootPath() + strRingParentFolder + strRingSubFolder;
		switch (type) {
		default:
			break;
		case RingtoneManager.TYPE_RINGTONE:
			strDest += strRingtoneFolder + "/";
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			strDest += strNotificationFolder + "/";
			break;
		case RingtoneManager.TYPE_ALARM:
			strDest += strAlarmFolder + "/";
			break;
		}
		strDest += f.getName();
		try {
			File file = new File(strDest);
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			// A failed copy is logged, and null is returned instead of the destination path.
			FileUtil.copyFile(f.getAbsolutePath(), strDest);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return strDest;
	}
}
