// Part of the phone's store stand-ins (media, contacts): one SQLite table behind a provider, rows
// reached by selection or by <table uri>/<id>, values always passed as parameters.
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public abstract class TableProvider extends ContentProvider {
	private final String table;
	private final String columns;
	private SQLiteOpenHelper helper;

	protected TableProvider(String table, String columns) {
		this.table = table;
		this.columns = columns;
	}

	/** True for a single row's URI, false for the table's; other URIs are refused. */
	protected abstract boolean isItem(Uri uri);

	@Override
	public boolean onCreate() {
		// No file name: an in-memory database, so every provider instance starts empty.
		helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ columns + ")");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	private String where(Uri uri, String selection) {
		if (!isItem(uri)) {
			return selection;
		}
		return selection == null ? "_id=?" : "_id=? AND (" + selection + ")";
	}

	private String[] whereArgs(Uri uri, String[] args) {
		if (!isItem(uri)) {
			return args;
		}
		int n = args == null ? 0 : args.length;
		String[] all = new String[n + 1];
		all[0] = Long.toString(Long.parseLong(uri.getLastPathSegment()));
		if (n > 0) {
			System.arraycopy(args, 0, all, 1, n);
		}
		return all;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return helper.getReadableDatabase().query(table, projection, where(uri, selection),
				whereArgs(uri, selectionArgs), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (isItem(uri)) {
			throw new IllegalArgumentException("Cannot insert into " + uri);
		}
		long id = helper.getWritableDatabase().insert(table, null, values);
		if (id < 0) {
			return null;
		}
		Uri row = Uri.withAppendedPath(uri, Long.toString(id));
		getContext().getContentResolver().notifyChange(row, null);
		return row;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int n = helper.getWritableDatabase().update(table, values, where(uri, selection),
				whereArgs(uri, selectionArgs));
		if (n > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return n;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int n = helper.getWritableDatabase().delete(table, where(uri, selection),
				whereArgs(uri, selectionArgs));
		if (n > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return n;
	}
}
