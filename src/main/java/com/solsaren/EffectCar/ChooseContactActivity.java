/*
 * Lists contacts and sets the ringtone URI passed as the Intent's data as the chosen contact's
 * custom ringtone. onCreate builds a managed cursor over the contacts provider and binds the
 * starred flag and display name to each row. Typing in the search field swaps in a new cursor
 * filtered by name. A tap moves the adapter's cursor to that row; assignRingtone2Contact then
 * reads the id and name there, writes custom_ringtone through the content resolver and shows a
 * toast.
 */
package com.solsaren.EffectCar;

import android.app.ListActivity;
import android.content.ContentValues;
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
    /**
     * The ringtone URI from the Intent's data; it must be non-null, because assignRingtone2Contact
     * calls toString on it.
     */
    private Uri mRingUri;
    private TextView mFilter;

    @Override
    public void onCreate(Bundle bundle) 
    {
        super.onCreate(bundle);
        setTitle(R.string.choose_contact_title);

        mRingUri = getIntent().getData();

        setContentView(R.layout.choose_contact);

        // Any exception here is caught and ignored, so setup stops at the failing step.
        try 
        {	
	        // An empty filter means no selection clause, so every contact is listed.
	        final Cursor mCursor = createCursor("");
	        // Now create a new list adapter bound to the cursor.
	        // SimpleCursorAdapter is designed for binding to a Cursor.
	        String[] columns = new String[] 
	        { 
	            "starred",
	            "display_name"
	        };
	        int[] to = new int[] 
	        {
	            R.id.row_starred,
	            R.id.row_display_name
	        };
	
	        mAdapter = new SimpleCursorAdapter(this, R.layout.contact_row, 
	                                           mCursor, 
	                                           columns, to);
	        mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() 
	        {
	            // Returning true tells SimpleCursorAdapter the view is already handled. For
	            // starred, "1" shows the star and "0" or null hides it, and no text is set. Any
	            // other column returns false, so the adapter sets its text.
	            public boolean setViewValue(View view, Cursor cursor, int columnIndex) 
	            {
	                boolean result = true;
	                String name = cursor.getColumnName(columnIndex);
	                String value = cursor.getString(columnIndex);
	                if (name.equals("custom_ringtone")) 
	                {
	                    if (value != null && value.length() > 0) 
	                    {
	                        view.setVisibility(View.VISIBLE);
	                    } 
	                    else 
	                    {
	                        view.setVisibility(View.INVISIBLE);
	                    }
	                    /* We already handled this, and don't want
	                       SimpleCursorAdapter to try and set the
	                       value. */
	                } 
	                else if (name.equals("starred")) 
	                {
	                    if (value != null && value.equals("1")) 
	                    {
	                        view.setVisibility(View.VISIBLE);
	                    } 
	                    else 
	                    {
	                        view.setVisibility(View.INVISIBLE);
	                    }
	                } 
	                else 
	                {
	                    result = false;
	                }
	                return result;
	            }
	
	        });
	        setListAdapter(mAdapter);
	
	        ListView lv = getListView();
	        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() 
	        {
	            public void onItemClick(AdapterView<?> parent, View view,
	                    int position, long id) 
	            {
	                // The cursor is moved to the clicked row, which assignRingtone2Contact reads.
	                mAdapter.getCursor().moveToPosition(position);
	                assignRingtone2Contact();
	            }
	        });
	        mFilter = (TextView) findViewById(R.id.search_filter);
	        if (mFilter != null) 
	        {
	            mFilter.addTextChangedListener(this);
	        }
        }
        catch(Exception e)
        {
        	;
        }
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) 
    {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) 
    {
    }

    /**
     * Every edit queries again with the whole field text. The old managed cursor is removed from
     * activity management before changeCursor closes it.
     */
    public void afterTextChanged(Editable s) 
    {
        final Cursor mCursor = createCursor(mFilter.getText().toString());
        stopManagingCursor(mAdapter.getCursor());
        mAdapter.changeCursor(mCursor);
    }

    private boolean isClairOrLater() 
    {
        // ECLAIR is API level 5; from there on the newer contacts provider URI is used.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR;
    }
    
    private Uri getContactUri() 
    {
        Uri uri;
        if (isClairOrLater()) 
        {
            uri = Uri.parse("content://com.android.contacts/contacts");
        } 
        else 
        {
            uri = Uri.parse("content://contacts/people");
        }
        return uri;
    }
    
    private Cursor createCursor(final String filterstr) 
    {
        String where = null;
        String[] whereArgs = null;
        if (filterstr != null  && filterstr.length() > 0) 
        {
            where = "(DISPLAY_NAME LIKE ?)";
            // The text is wrapped in % on both sides, so "an" matches any display name containing
            // "an". It is passed as a bound argument, not placed in the clause.
            whereArgs = new String[] { "%" + filterstr + "%" };
        }
       
        // Sort order: starred first, then most contacted,
        // then most recently contacted, then by name
        final String sortorder = "STARRED DESC, TIMES_CONTACTED DESC, LAST_TIME_CONTACTED DESC, DISPLAY_NAME ASC";

        // Columns from the Contacts
        final String[] PROJECTION = new String[] 
        {
            "_id",      // 0
            "custom_ringtone",    // 1
            "display_name",// 2
            "last_time_contacted", // 3
            "starred",  // 4
            "times_contacted", //5
        };
        
        // The projection includes _id and display_name, which assignRingtone2Contact reads back by
        // column name.
        return managedQuery(getContactUri(), PROJECTION, where, whereArgs, sortorder);
    }
    
    private void assignRingtone2Contact() 
    {
        // This reads the cursor's current row, which the click moved to the selected contact.
        final Cursor mCursor = mAdapter.getCursor();
        int columnIndex2 = mCursor.getColumnIndexOrThrow("_id");
        String strid = mCursor.getString(columnIndex2);
        int columnIndex3 = mCursor.getColumnIndexOrThrow("display_name");
        String strname = mCursor.getString(columnIndex3);
        ContentValues values = new ContentValues();
        values.put("custom_ringtone", mRingUri.toString());
        //check OS version, the contacts uri depends on it
        if (isClairOrLater()) 
        {
            // On newer systems the contacts table is updated with a selection on the id, for
            // example "_id=42"; on older ones the id is appended to the people URI and no
            // selection is used.
            Uri uri = Uri.parse("content://com.android.contacts/contacts");
            getContentResolver().update(uri, values, "_id=" + strid, null);	            
        } 
        else 
        {
            Uri personUri = Uri.withAppendedPath(getContactUri(), strid);
            getContentResolver().update(personUri, values, null, null);	            
        }
        try
        {
	        // The toast shows the success text, a space and the contact's display name; any
	        // exception while showing it is ignored.
	        Toast toast = Toast.makeText(this, 
	                getResources().getText(R.string.success_contact_ringtone) + " " + strname, 
	                1000);
	        toast.show();
        }
        catch(Exception e)
        {
        	;
        }
    }
}
