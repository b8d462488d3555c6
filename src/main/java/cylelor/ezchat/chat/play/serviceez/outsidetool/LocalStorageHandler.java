/*
 * Stores chat messages in one SQLite table named by Global_Data. Every row is tagged with
 * Global_Data.GUBUN in its gubun column. Inserts, reads and counts use only rows whose gubun
 * equals the current GUBUN. The update and delete methods match on receiver (and sender) only, so
 * they affect rows of every gubun value. The read flag is stored as text: "0" counts as unread,
 * and the update methods set it to "1". Methods that return a Cursor leave closing it to the
 * caller.
 */
package cylelor.ezchat.chat.play.serviceez.outsidetool;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import cylelor.ezchat.chat.play.serviceez.Global_Data;

public class LocalStorageHandler extends SQLiteOpenHelper {
    private static final String TAG = "LocalStorageHandler";
	
    protected static final String DATABASE_NAME = Global_Data.DATABASE_NAME;    
    
    protected static final String TABLE_NAME_MESSAGES = Global_Data.TABLE_NAME_MESSAGES;
    private static final String _ID = "_id";
    
    public static final String MESSAGE_RECEIVER = "receiver";
    
    public static final String MESSAGE_SENDER = "sender";
    
    private static final String MESSAGE_MESSAGE = "message";

    private static final String MESSAGE_DATE = "redate";

    private static final String MESSAGE_READ = "read";

    private static final String MESSAGE_GUBUN = "gubun";

    /**
     * Column order here fixes the indexes getTopMsg1 reads: _id 0, receiver 1, sender 2, message
     * 3, redate 4.
     */
    private static final String TABLE_MESSAGE_CREATE =
            "CREATE TABLE " + TABLE_NAME_MESSAGES + " (" 
                        + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + MESSAGE_RECEIVER + " VARCHAR(25), "
                        + MESSAGE_SENDER + " VARCHAR(25), "
                        + MESSAGE_MESSAGE + " VARCHAR(255),"
    					+ MESSAGE_DATE + " VARCHAR(255),"
    					+ MESSAGE_READ + " VARCHAR(1)," 
    					+ MESSAGE_GUBUN + " VARCHAR(255)" 
    					+ ");";
    private static final String TABLE_MESSAGE_DROP =
            "DROP TABLE IF EXISTS " + TABLE_NAME_MESSAGES;
    
    /**
     * onUpgrade runs when this value is raised, and it drops and recreates the table, losing every
     * stored message.
     */
    private static final int DATABASE_VERSION = 1;

    public LocalStorageHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
 
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(TABLE_MESSAGE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "Upgrade der DB von V: " + oldVersion + " zu V:" 
                    + newVersion + "; " + "Alle Daten werden gel\ufffdscht!");
        
        db.execSQL(TABLE_MESSAGE_DROP);
        onCreate(db);
    }

    public void insert(String sender, String receiver, String message, String rdate, String read) {
        ContentValues cv;
        long rowId = -1;
        try {
            SQLiteDatabase db = getWritableDatabase();
            cv = new ContentValues();
            cv.put(MESSAGE_RECEIVER, receiver);
            cv.put(MESSAGE_SENDER, sender);
            cv.put(MESSAGE_MESSAGE, message);
            cv.put(MESSAGE_DATE, rdate);
            cv.put(MESSAGE_GUBUN, Global_Data.GUBUN);
            cv.put(MESSAGE_READ, read);
            // db.insert returns -1 on failure instead of throwing, so a failed row shows up only
            // as rowId -1 in the log.
            rowId = db.insert(TABLE_NAME_MESSAGES, null, cv);
            
        } catch (SQLiteException e) {
            Log.e(TAG, "insert()", e);
        } finally {
            Log.d(TAG, "insert(): rowId=" + rowId);
        }
        
    }
    
    public Cursor get(String receiver) {
    	// LIKE makes % and _ in receiver act as wildcards, and SQLite's LIKE ignores ASCII case.
    	// Rows come back oldest first by _id.
    	return this.getWritableDatabase().rawQuery("SELECT * FROM " + TABLE_NAME_MESSAGES + " WHERE receiver LIKE ? AND  gubun = '" + Global_Data.GUBUN + "'" + " ORDER BY _id ASC", new String[]{ String.valueOf(receiver) }); 
    }
    

    public int getCountUnread(String receiver, String HP) {
    	SQLiteDatabase db = getWritableDatabase();
    	// The count covers only unread rows that receiver got from senders other than HP. All
    	// matching rows are queried just to be counted.
    	Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME_MESSAGES + " WHERE read = '0' AND  receiver = ? AND  sender <> ? AND gubun = '" + Global_Data.GUBUN + "'" + " ORDER BY _id ASC", new String[]{ String.valueOf(receiver), String.valueOf(HP) }); 
    	
    	int count = cursor.getCount();
    	cursor.close();
    	return count;
    	
    } 
    
    public int getCountAllUnread() {
    	SQLiteDatabase db = getWritableDatabase();
    	// Unread rows are counted across every receiver, for the current gubun only.
    	Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME_MESSAGES + " WHERE read = '0' AND  gubun = '" + Global_Data.GUBUN + "'" +  " ORDER BY _id ASC", null); 
    	int count = cursor.getCount();
    	cursor.close();
    	return count;
    	
    } 

    /**
     * ORDER BY _id DESC LIMIT 1 returns the newest message for this receiver, with no wildcard
     * matching.
     */
    public Cursor getTopMsg(String receiver) {
        return this.getWritableDatabase().rawQuery("SELECT  * FROM " + TABLE_NAME_MESSAGES + " WHERE receiver = ? AND  gubun = '" + Global_Data.GUBUN + "'" + " ORDER BY _id DESC LIMIT 1", new String[]{ String.valueOf(receiver) });
    }
    
    public String getTopMsg1(String receiver) {
    	Cursor cursor = this.getWritableDatabase().rawQuery("SELECT  * FROM " + TABLE_NAME_MESSAGES + " WHERE receiver = ? AND  gubun = '" + Global_Data.GUBUN + "'" + " ORDER BY _id DESC LIMIT 1", new String[]{ String.valueOf(receiver) });
    	cursor.moveToFirst();
        // With no rows the result is the bare separator "|". Otherwise it is message and redate
        // joined by "|", taken from column indexes 3 and 4.
        String value = "|";
    	if(cursor.getCount() > 0) {
    		value = cursor.getString(3) + "|" + cursor.getString(4);
    	}
    	cursor.close();
    	return value;
    }
    
    public void update(String receiver) {
        ContentValues cv;
        SQLiteDatabase db;
        int rowId = -1;
        try {
            db = getWritableDatabase();
            cv = new ContentValues();
            cv.put(MESSAGE_READ, "1");
            // db.update returns the number of rows changed, so rowId logs a count, or -1 if an
            // exception occurred. Every message for the receiver is marked read, whoever sent it.
            rowId = db.update(TABLE_NAME_MESSAGES, cv, String.format("%s = ?", MESSAGE_RECEIVER), new String[]{receiver});
        } catch (SQLiteException e) {
            Log.e(TAG, "update()", e);
        } finally {
            Log.d(TAG, "update(): rowId=" + rowId);
        }
    }
    
    public void updateRead(String receiver, String HP) {
        ContentValues cv;
        SQLiteDatabase db;
        int rowId = -1;
        try {
            db = getWritableDatabase();
            cv = new ContentValues();
            cv.put(MESSAGE_READ, "1");
            // Only the receiver's rows whose sender equals HP are marked read.
            rowId = db.update(TABLE_NAME_MESSAGES, cv, String.format("%s = ? and %s = ?", MESSAGE_RECEIVER,MESSAGE_SENDER), new String[]{receiver, HP});
        } catch (SQLiteException e) {
            Log.e(TAG, "update()", e);
        } finally {
            Log.d(TAG, "update(): rowId=" + rowId);
        }
    }    
    
    public void updateReadOther(String receiver, String HP) {
        ContentValues cv;
        SQLiteDatabase db;
        int rowId = -1;
        try {
            db = getWritableDatabase();
            cv = new ContentValues();
            cv.put(MESSAGE_READ, "1");
            // This is the reverse of updateRead: the receiver's rows whose sender differs from HP
            // are marked read.
            rowId = db.update(TABLE_NAME_MESSAGES, cv, String.format("%s = ? and %s <> ?", MESSAGE_RECEIVER,MESSAGE_SENDER), new String[]{receiver, HP});
        } catch (SQLiteException e) {
            Log.e(TAG, "update()", e);
        } finally {
            Log.d(TAG, "update(): rowId=" + rowId);
        }
    }    

    public void deleteChatroom(String receiver) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            // LIKE lets wildcard characters in receiver delete more than one chat room.
            db.delete(TABLE_NAME_MESSAGES, MESSAGE_RECEIVER + " LIKE ?", new String[]{ receiver });
        } catch (SQLiteException e) {
            Log.e(TAG, "delete()", e);
        } finally {
            Log.d(TAG, "delete(): ");
        }
    }

    public void deleteAll() {
        try {
            SQLiteDatabase db = getWritableDatabase();
            // A null where-clause deletes every row in the table, across all gubun values.
            db.delete(TABLE_NAME_MESSAGES, null, null);
        } catch (SQLiteException e) {
            Log.e(TAG, "delete()", e);
        } finally {
            Log.d(TAG, "delete(): ");
        }
    }
    
    
}
