/*
 * Lists the device's contacts and narrows them by display name as the user types. On a tap, it
 * writes the ringtone URI from the launching intent's data into that contact's custom_ringtone
 * column. Every query comes from createCursor, called once in onCreate and again from
 * afterTextChanged on each edit. A click moves the adapter's shared cursor to the tapped row
 * before assignRingtone2Contact reads it. The provider URI depends on whether the platform is
 * Eclair or later.
 */
package com.solsaren.sleepmusic;

import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

public class ChooseContactActivity extends ListActivity implements TextWatcher 
{
    private SimpleCursorAdapter mAdapter;
    private TextView mFilter;

    /**
     * The ringtone to assign, taken from the intent's data. It must be non-null by the time a
     * contact is tapped, since its text is written into the contact row.
     */
    private Uri mRingUri;
    
    public void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        this.setTitle(R.string.choose_contact_title);
        Intent localIntent = getIntent();
        mRingUri = localIntent.getData();
        
        this.setContentView(R.layout.choose_contact);
        
        try {
            Cursor localCursor = createCursor("");
            // Only these two columns are bound. The binder below shows or hides the star, and the
            // name falls through to default text binding.
            String[] arrayOfFields = new String[] { "starred", "display_name" };
            mAdapter = new SimpleCursorAdapter(this, 
                    R.layout.contact_row, 
                    localCursor, 
                    arrayOfFields, 
                    new int[] { R.id.row_starred, R.id.row_display_name });
            mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
                // Returning false hands a column back to SimpleCursorAdapter's default binding,
                // which sets the name text.
                public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                    boolean result = true;
                    String columnName = cursor.getColumnName(columnIndex);
                    String value = cursor.getString(columnIndex);
                    if (columnName.equals("custom_ringtone")) {
                        if ((value != null) && (value.length() > 0))
                            view.setVisibility(View.VISIBLE);
                        else
                            view.setVisibility(View.INVISIBLE);
                    } else if (columnName.equals("starred")) {
                        // The starred column holds 1 for starred contacts. Any other value,
                        // including null, hides the star.
                        if ((value != null) && value.equals("1"))
                            view.setVisibility(View.VISIBLE);
                        else
                            view.setVisibility(View.INVISIBLE);
                    } else {
                        result = false;
                    }
                    return result;
                }
            });
            setListAdapter(mAdapter);
            ListView lvLocal = getListView();
            lvLocal.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView adapterview, View view, int position, long pid) {
                    // The cursor must move first, because assignRingtone2Contact reads whatever
                    // row the cursor is on.
                    mAdapter.getCursor().moveToPosition(position);
                    assignRingtone2Contact();
                }
            });
            mFilter = ((TextView)findViewById(R.id.search_filter));
            // The watcher is registered only when the layout has a filter field, so
            // afterTextChanged can rely on mFilter being set.
            if(mFilter != null)
                mFilter.addTextChangedListener(this);
        }
        catch(Exception localException)
        {
        	
        }        
    }


    public void beforeTextChanged(CharSequence charsequence, int start, int count, int after) {
    	
    }
    
    public void onTextChanged(CharSequence charsequence, int start, int before, int count)
    {
    	
    }

    /**
     * Runs a new query on every edit. The old cursor stops being managed, and changeCursor closes
     * it when it swaps in the new one.
     */
    public void afterTextChanged(Editable editable)
    {
        Cursor localCursor = createCursor(mFilter.getText().toString());
        stopManagingCursor(mAdapter.getCursor());
        mAdapter.changeCursor(localCursor);
    }

    private boolean isClairOrLater() {
        // Eclair is API level 5, where the newer contacts provider appears.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR;
    }
    private Uri getContactUri() {
        Uri localUri;
        if(isClairOrLater())
            localUri = Uri.parse("content://com.android.contacts/contacts");
        else
            localUri = Uri.parse("content://contacts/people");
        return localUri;
    }

    private Cursor createCursor(String s) {
        String selection;
        String[] selectionArgs;
        // Null or empty text selects all contacts. Otherwise the text is bound as an argument
        // inside %...%, so typing "an" gives "%an%" and matches any name containing it. A % or _
        // the user types also acts as a wildcard.
        if ((s != null) && (s.length() > 0)) {
            selection = "(DISPLAY_NAME LIKE ?)";
            selectionArgs = new String[] { "%" + s + "%" };
        } else {
            selection = null;
            selectionArgs = null;
        }
        Uri localUri = getContactUri();
        String[] arrayOfFields = new String[] {
            "_id",
            "custom_ringtone",
            "display_name",
            "last_time_contacted",
            "starred",
            "times_contacted" };
        // Starred contacts come first, then the most contacted, then the most recently contacted,
        // then by name.
        final String CONTACT_DISPLAY_ORDER = "STARRED DESC, TIMES_CONTACTED DESC, LAST_TIME_CONTACTED DESC, DISPLAY_NAME ASC";
        // managedQuery ties the cursor to this activity's lifecycle.
        Cursor localCursor = managedQuery(localUri, arrayOfFields, selection, selectionArgs, CONTACT_DISPLAY_ORDER);
        return localCursor;
    }

    /**
     * Works on the cursor's current row, which the click handler moved to the clicked item.
     */
    private void assignRingtone2Contact()
    {
        Cursor cursor = mAdapter.getCursor();
        int iId = cursor.getColumnIndexOrThrow("_id");
        String strID = cursor.getString(iId);
        int iDisplayname = cursor.getColumnIndexOrThrow("display_name");
        String strDisplayname = cursor.getString(iDisplayname);
        
        ContentValues localContentValues = new ContentValues();
        localContentValues.put("custom_ringtone", mRingUri.toString());
        // With the newer provider, the contacts table is updated with the id in the selection.
        // With the older one, the id is appended to the people URI and no selection is needed.
        if(isClairOrLater())
        {
        	Uri localUri = Uri.parse("content://com.android.contacts/contacts");
        	getContentResolver().update(localUri, localContentValues, "_id=" + strID, null);
        }else{
            Uri localUri = Uri.withAppendedPath(getContactUri(), strID);
        	getContentResolver().update(localUri, localContentValues, null, null);
        }
        
        // Any failure while showing the confirmation is ignored, since the update above has
        // already run.
        try
        {
          Toast.makeText(this,	getResources().getText(R.string.success_contact_ringtone) + " " + strDisplayname, 1000).show();
        }catch(Exception localException)
        {

        }
    }
}
