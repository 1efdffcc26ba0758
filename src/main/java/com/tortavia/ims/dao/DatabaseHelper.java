/*
 * Stores callers, group memberships, messages and key-value settings in one SQLite database, and
 * turns cursor rows into CallerDetails, GroupDetails, MessageDetails and PropertyConfig beans.
 * Most methods get the database from the helper, run one statement, copy the rows into beans, and
 * close the cursor and the database before returning; searchByInputText instead hands back its
 * cursor open. A caller is soft-deleted by writing 'D' into syncAction, and most caller readers
 * filter that value out. The isSync and groupIsSync columns pick out the rows that the non-sync
 * readers return. Message times are written as UTC text and converted back through the private
 * date helpers when read.
 */
package com.tortavia.ims.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tortavia.ims.bean.CallerDetails;
import com.tortavia.ims.bean.GroupDetails;
import com.tortavia.ims.bean.MessageDetails;
import com.tortavia.ims.bean.PropertyConfig;
import com.tortavia.ims.util.Constant;
import com.tortavia.ims.util.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * As a SQLiteOpenHelper, the platform calls onCreate when the file does not exist yet and
 * onUpgrade when the stored version is below DATABASE_VERSION. getReadableDatabase and
 * getWritableDatabase return the helper's cached connection. The methods here close it after each
 * use, and the helper opens it again on the next call.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
 
    // Logcat tag
    private static final String LOG = "DatabaseHelper";
 
    // Database Version
    private static final int DATABASE_VERSION = 2;
 
    // Database Name
    private static final String DATABASE_NAME = "imsManager";
    
 
    // Table Names
    private static final String TABLE_CALLER = "caller";
    /**
     * These strings are the literal SQLite table and column names stored in each installed
     * database's schema, so changing one requires a matching migration step in onUpgrade as well
     * as in the create statements.
     */
    private static final String TABLE_PROPERTY_CONFIG = "property_config";
    private static final String TABLE_CALLER_DETAILS = "caller_details";
    private static final String TABLE_MESSAGE_DETAILS = "message_details";
    private static final String TABLE_GROUP_CONTACTS = "group_contacts";
    
 
    // Common column names
    private static final String KEY_CREATED_ON = "created_on";
    
    // PROPERTY_CONFIG Table - column names
    private static final String KEY_PROPERTY_KEY = "propertyKey";
    private static final String KEY_PROPERTY_VALUE = "propertyValue";
    
    
    
 // CALLER table - column names
    public static final String KEY_CALLER_ID = "callerId";
    /**
     * Unlike the other tables' column names, the caller columns are public. The cursor returned by
     * searchByInputText carries these names, with callerId renamed to _id.
     */
    public static final String KEY_CALLER_NAME = "callerName";
    public static final String KEY_CALLER_LOCATION = "callerLocation";
    public static final String KEY_CALLER_COUNTRY = "callerCountry";
    public static final String KEY_CALLER_PHONE_NO = "callerPhoneNo";
    public static final String KEY_CALLER_TYPE = "callerType";
    public static final String KEY_CALLER_SUB_TYPE = "callerSubType";
    public static final String KEY_CREATED_BY = "createdBy";
    public static final String KEY_SYNC_ACTION = "syncAction";
    public static final String KEY_IS_SYNC = "isSync";
    public static final String KEY_CALLER_PICTURE = "callerPicture";
    public static final String KEY_SERVER_CALLER_ID = "serverCallerId";
    public static final String KEY_IS_SYNC_REQUIRED = "isSyncRequired";
   
   
   // Group_contacts table - column names
    public static final String KEY_GROUP_CALLER_ID = "groupCallerId";
    /**
     * group_contacts has no primary key. A membership is identified by the pair groupId and
     * groupCallerId, and groupCallerId holds a phone number that getGroupMembers and the NOT IN
     * subqueries compare with callerPhoneNo.
     */
    public static final String KEY_GROUP_ID = "groupId";
    public static final String KEY_GROUP_IS_ADMIN = "isAdmin";
    public static final String KEY_GROUP_STATUS = "groupStatus";
    public static final String KEY_GROUP_IS_SYNC = "groupIsSync";
    public static final String KEY_GROUP_CREATED_BY = "groupCretedBy";
    
    // MESSAGE_DETAILS Table - column names
    private static final String KEY_MESSAGE_ID = "messageId";
    private static final String KEY_FROM_NO = "fromNo";
    private static final String KEY_TO_NO = "toNo";
    private static final String KEY_SENT_TO_GROUP_BY = "sentToGroupBy";
    /**
     * "no" is the number a conversation is keyed on: the per-number readers, the deleters and the
     * grouping in getAllGroupedCallDetails all use it. fromNo is used only by
     * getPendingMessageDetails and removeMessageByFromNo.
     */
    private static final String KEY_NO = "no";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_STATUS = "status";
    private static final String KEY_MESSAGE_CREATED_ON = "messageCreatedOn";
    private static final String KEY_SERVER_MESSAGE_ID = "serverMessageID";
    private static final String KEY_IS_GROUP_MESSAGE = "isGroupMessage";
    private static final String KEY_MESSAGE_TYPE = "messageType";
    /**
     * The create statement and the version 2 step in onUpgrade both add this column with default
     * 0, so old and new installs end up with the same column and value.
     */
    private static final String KEY_EXPIRE_DURATION = "expireDuration";
    
  
    
 // CALLER_DETAILS table - column names
    private static final String KEY_CALLER_DETAILS_ID = "callerDetailsId";
    private static final String KEY_CALLER_DETAILS_CALLER_ID = "callerDetailsCallerId";
    private static final String KEY_CALLER_DETAILS_TYPE = "callerDetailsType";
    private static final String KEY_CALLER_DETAILS_VALUE = "callerDetailsValue";
    private static final String KEY_CALLER_DETAILS_IS_SYNC = "callerDetailsIsSync";
    private static final String KEY_CALLER_DETAILS_SYNC_ACTION = "callerDetailsSyncAction";
 
    /**
     * This is the name of the index that onCreate builds on callerPhoneNo. It serves equality
     * tests and joins on the phone number. The suffix LIKE in getCallerByPhoneNo starts with a
     * wildcard, so it cannot use the index.
     */
    private static final String TABLE_CALLER_INDEX = "callerIndex";
    
 // Table Create Statements
    // Caller Table create statement
    private static final String CREATE_TABLE_CALLER = "CREATE TABLE "
            + TABLE_CALLER + "("+ KEY_CALLER_ID + " INTEGER PRIMARY KEY," 
            + KEY_CALLER_PHONE_NO + " TEXT,"
            + KEY_CALLER_NAME + " TEXT,"
            + KEY_CALLER_LOCATION + " TEXT,"
            + KEY_CALLER_COUNTRY + " TEXT,"
            + KEY_CALLER_TYPE + " TEXT,"
            + KEY_CALLER_SUB_TYPE + " TEXT,"
            + KEY_CREATED_BY + " TEXT,"
            + KEY_SYNC_ACTION + " TEXT,"
            + KEY_CALLER_PICTURE + " TEXT,"
            + KEY_IS_SYNC_REQUIRED + " TEXT,"
            + KEY_IS_SYNC + " TEXT," 
            + KEY_SERVER_CALLER_ID + " INTEGER,"
            + KEY_CREATED_ON + " DATETIME DEFAULT CURRENT_TIMESTAMP" + ")";
    
    // Message Table create statement
    private static final String CREATE_TABLE_MESSAGE_DETAILS = "CREATE TABLE "
            + TABLE_MESSAGE_DETAILS + "("+ KEY_MESSAGE_ID + " INTEGER PRIMARY KEY," 
            + KEY_NO + " TEXT,"
            + KEY_FROM_NO + " TEXT,"
            + KEY_TO_NO + " TEXT,"
            + KEY_MESSAGE + " TEXT,"
            + KEY_STATUS + " TEXT,"
            + KEY_SERVER_MESSAGE_ID + " TEXT,"
            + KEY_SENT_TO_GROUP_BY + " TEXT,"
            + KEY_IS_GROUP_MESSAGE + " TEXT,"
            + KEY_MESSAGE_TYPE + " TEXT,"
            + KEY_EXPIRE_DURATION + " INTEGER DEFAULT 0,"
            + KEY_MESSAGE_CREATED_ON + " DATETIME DEFAULT CURRENT_TIMESTAMP" + ")";
    
    // CREATE TABLE CALLER_DETAILS
    private static final String CREATE_TABLE_CALLER_DETAILS = "CREATE TABLE "
            + TABLE_CALLER_DETAILS + "("+ KEY_CALLER_DETAILS_ID + " INTEGER PRIMARY KEY," 
            + KEY_CALLER_DETAILS_CALLER_ID + " TEXT,"
            + KEY_CALLER_DETAILS_TYPE + " TEXT,"
            + KEY_CALLER_DETAILS_VALUE + " TEXT,"
            + KEY_CALLER_DETAILS_IS_SYNC + " TEXT,"
            + KEY_CALLER_DETAILS_SYNC_ACTION + " TEXT" + ")";
    
    // Property config Table create statement
    private static final String CREATE_TABLE_PROPERTY_CONFIG = "CREATE TABLE "
            + TABLE_PROPERTY_CONFIG + "("+ KEY_PROPERTY_KEY+ " TEXT PRIMARY KEY," 
            + KEY_PROPERTY_VALUE + " TEXT" +  ")";
            
    
    
    // Group Contact Table create statement
    private static final String CREATE_TABLE_GROUP_CONTACTS = "CREATE TABLE "
            + TABLE_GROUP_CONTACTS + "("
    		+ KEY_GROUP_CALLER_ID + " TEXT ,"
    		+ KEY_GROUP_ID + " TEXT,"
    		+ KEY_GROUP_STATUS + " TEXT,"
    		+ KEY_GROUP_IS_ADMIN + " TEXT,"
    		+ KEY_GROUP_IS_SYNC + " TEXT,"
    		+ KEY_GROUP_CREATED_BY +  " TEXT" + ")";
    
    

    //Caller Table Index create Statements
    private static final String CREATE_TABLE_CALLER_INDEX = "CREATE INDEX "+ TABLE_CALLER_INDEX 
    		+ " on " + TABLE_CALLER + " (" + KEY_CALLER_PHONE_NO + ")";

    public DatabaseHelper(Context context) {
        // Passing DATABASE_VERSION is what makes the helper call onUpgrade for files created at a
        // lower version. The file is not opened here, only on the first getReadableDatabase or
        // getWritableDatabase call.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        
    }
 
    /**
     * Runs only when the database file does not exist yet. It builds the current schema in full,
     * including expireDuration, so a new install never goes through onUpgrade. The caller table
     * must exist before the statement that indexes it, which is why the index comes last.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
 
        // creating required tables
        db.execSQL(CREATE_TABLE_CALLER);
        db.execSQL(CREATE_TABLE_MESSAGE_DETAILS);
        db.execSQL(CREATE_TABLE_PROPERTY_CONFIG);
        db.execSQL(CREATE_TABLE_CALLER_DETAILS);
        db.execSQL(CREATE_TABLE_GROUP_CONTACTS);
        db.execSQL(CREATE_TABLE_CALLER_INDEX);
        
    }
 
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	// Each step is guarded by the version it brings a file up from. A version 1 file gets the
    	// column once, and existing message rows take the default 0; a file already at 2 is left
    	// alone. A later version needs its own guarded step here plus the same change in the
    	// create statement.
    	if(oldVersion < 2){
    		db.execSQL("ALTER TABLE " + TABLE_MESSAGE_DETAILS + " ADD COLUMN  " + KEY_EXPIRE_DURATION + " INTEGER DEFAULT 0");
    	}
    }
    
    public void removeDb(Context context){
    	// Deletes the whole imsManager file through the Context rather than dropping tables, so
    	// all five tables and the index go at once.
    	context.deleteDatabase(DATABASE_NAME);
    }
    
    public void upgradeDb(int newVersion){
    }
    
    
    
  
	/**
	 * Parses yyyy-MM-dd HH:mm:ss in the device's default time zone, treating the text as local
	 * wall-clock time. It returns null when the text does not match the pattern. getCaller and the
	 * phone and location lookups pass created_on straight through here.
	 */
	private Date getDateTime(String strDate) {
    
		
		// A new formatter is built on every call because SimpleDateFormat is not thread-safe; a
		// shared static instance would need locking.
		SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss");
    	dateFormat.setTimeZone(TimeZone.getDefault());
    	dateFormat.getCalendar().getTime();
    	Date date = null;
		try {
			date = dateFormat.parse(strDate);
		} catch (ParseException e) {
		}
		
    	return date;
	}
	
	
	/**
	 * Formats a Date in the default zone with the same pattern. Any exception from format, such as
	 * the one thrown for a null date, is swallowed and the method returns null.
	 */
	private String getLocalDateTime(Date strDate) {
    
		
		SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss");
    	dateFormat.setTimeZone(TimeZone.getDefault());
    	String date = null;
		try {
			date = dateFormat.format(strDate);
		} catch (Exception ex) {
		}
		
    	return date;
	}
	
	
	
	/**
	 * Parses the same pattern as UTC, the zone of SQLite's CURRENT_TIMESTAMP default and of
	 * getUTCStrDateTime. It returns null on a ParseException.
	 */
	private static Date getUTCDateTime(String strDate) {
	    
		
		SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss");
    	dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    	Date date = null;
		try {
			date = dateFormat.parse(strDate);
		} catch (ParseException e) {
		}
		
    	return date;
	}
    
	
	/**
	 * The inverse of getUTCDateTime, used by createMessage. Written values and the column default
	 * therefore share one zone and one fixed-width layout. That layout is also why sorting
	 * messageCreatedOn as text gives chronological order.
	 */
	private static String getUTCStrDateTime(Date date) {
	    
		
		SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss");
    	dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    	String strDate = null;
		try {
			strDate = dateFormat.format(date);
		} catch (Exception ex) {
		}
		
    	return strDate;
	}
	
	
	
	public Cursor searchByInputText(String inputText) {
		// Uses a writable connection for a read and leaves both the database and the cursor open,
		// so the caller must close the cursor. callerId is aliased to _id because Android's
		// CursorAdapter requires a column with that name.
		SQLiteDatabase db = this.getWritableDatabase();
		
		String selectQuery = "SELECT callerId as _id,callerName,callerLocation,callerCountry,callerPhoneNo,callerType,callerSubType,isSync,callerPicture FROM "
				+ TABLE_CALLER + " WHERE callerName like  ? AND syncAction<>'D'"; 
		// inputText is bound, and the surrounding % signs make this a substring match. LIKE
		// ignores ASCII case, and a % or _ typed in the input acts as a wildcard. Rows whose
		// syncAction is NULL make the <> test NULL and are left out.
		Cursor mCursor = db.rawQuery(selectQuery, new String[] { "%" + inputText + "%" });
 
        // Positions the cursor on the first row so the caller can read it at once. With no match,
        // moveToFirst returns false and there is no row to read.
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        
        return mCursor;
	}
	//Group Details tables methods
    
    /**
     * Creating Group Details
     * */
	public long createGroupDetails(GroupDetails groupDetails) {
        SQLiteDatabase db = this.getWritableDatabase();
 
        // The table has no key, so every call adds a row, even for a pair that is already stored.
        // isGroupContactExists returns the count to check first. The method returns the new rowid,
        // or -1 if the insert fails.
        ContentValues values = new ContentValues();
        values.put(KEY_GROUP_CALLER_ID, groupDetails.getGroupCallerId());
        values.put(KEY_GROUP_ID, groupDetails.getGroupId());
        
        values.put(KEY_GROUP_STATUS, groupDetails.getStatus());
        values.put(KEY_GROUP_IS_ADMIN, groupDetails.getIsAdmin());
        values.put(KEY_GROUP_IS_SYNC, groupDetails.getIsSync());
        values.put(KEY_GROUP_CREATED_BY, groupDetails.getCreatedBy());
        
        
    
        
 
        // insert row
        long rowId = db.insert(TABLE_GROUP_CONTACTS, null, values);
       
        db.close();
        
        return rowId;
    }
    
    
	
	public long deleteAllGroupDetails(String groupId) {
        // Removes every row of the group whatever its status, including rows with status 'D', and
        // returns how many rows went.
        SQLiteDatabase db = this.getWritableDatabase();
        
        // delete rows
        long rows = db.delete(TABLE_GROUP_CONTACTS, KEY_GROUP_ID + " = ? ",
                new String[] { groupId });
        db.close();
		return rows;
    }
	public long updateGroupDetails(GroupDetails groupDetails) {
        // Matches on both groupId and groupCallerId, neither of which is rewritten. Every row
        // holding that pair is updated, and the count is returned, 0 when the pair is absent. Null
        // bean fields overwrite their columns with NULL.
        SQLiteDatabase db = this.getWritableDatabase();
 
        ContentValues values = new ContentValues();
        values.put(KEY_GROUP_IS_ADMIN, groupDetails.getIsAdmin());
        values.put(KEY_GROUP_STATUS, groupDetails.getStatus());
        values.put(KEY_GROUP_IS_SYNC, groupDetails.getIsSync());
        values.put(KEY_GROUP_CREATED_BY, groupDetails.getCreatedBy());
        
        // update row
        long rows = db.update(TABLE_GROUP_CONTACTS, values, KEY_GROUP_CALLER_ID + " = ? and "+ KEY_GROUP_ID + " = ? ",
                new String[] { groupDetails.getGroupCallerId(),groupDetails.getGroupId() });
        db.close();
		return rows;
    }
	
	public long removeGroupDetails(String groupId,String callerId) {
        // A physical delete, so the row disappears for every reader. By contrast, a row whose
        // status is 'D' is still returned by getNonSyncGroupContacts and still excludes the
        // contact in getContactsListExceptGroupMember.
        SQLiteDatabase db = this.getWritableDatabase();
        
        // delete row
        long rows = db.delete(TABLE_GROUP_CONTACTS, KEY_GROUP_ID + " = ? and "+ KEY_GROUP_CALLER_ID + " = ? ",
                new String[] { groupId, callerId });
        db.close();
		return rows;
    }
	/**
     * count active entries of a contact in a group
     * */
	public long isGroupContactExists(String groupId,String groupCallerId) {
		
		// Returns a count rather than a boolean. 0 means no active row, and a value above 1 means
		// the pair was inserted more than once. count(*) always yields exactly one row, so the
		// first row is there to read.
		String selectQuery = "SELECT  count(*) as count FROM " + TABLE_GROUP_CONTACTS + " WHERE " +
				KEY_GROUP_ID + "=?" + "  and " + KEY_GROUP_CALLER_ID + "=?"
				+ " AND " + KEY_GROUP_STATUS + "<>'D' ";
		SQLiteDatabase db = this.getReadableDatabase();
		
        // String.valueOf leaves a String unchanged but turns a null id into the text "null", which
        // is bound instead of SQL NULL.
        Cursor c = db.rawQuery(selectQuery, new String[] { String.valueOf(groupId), String.valueOf(groupCallerId) });
        if (c != null) {
            c.moveToFirst();
        }
        long count = c.
        		getLong(c.getColumnIndex("count"));
        c.close();
        db.close();
        
        return count;
	}
	
	/**
     * get Group Details 
     * */
	public List<GroupDetails> getGroupIdByContactId(String contactId) {
		
		// Returns one bean per active membership of the given caller number, one for each group it
		// is in, in no set order.
		String selectQuery = "SELECT  * FROM " + TABLE_GROUP_CONTACTS + " WHERE "
				+ KEY_GROUP_STATUS + "<>'D' and "
				+ KEY_GROUP_CALLER_ID + "=?";
 
        List<GroupDetails> groupList = new ArrayList<GroupDetails>();
 
        
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[] { String.valueOf(contactId) });
 
        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            do {
            	GroupDetails  groupDetails = new GroupDetails();
            	groupDetails.setGroupId(c.getString(c.getColumnIndex(KEY_GROUP_ID)));
            	groupDetails.setGroupCallerId(c.getString(c.getColumnIndex(KEY_GROUP_CALLER_ID)));
            	groupDetails.setStatus(c.getString(c.getColumnIndex(KEY_GROUP_STATUS)));
            	groupDetails.setIsAdmin(c.getString(c.getColumnIndex(KEY_GROUP_IS_ADMIN)));
            	groupDetails.setIsSync(c.getString(c.getColumnIndex(KEY_GROUP_IS_SYNC)));
            	groupDetails.setCreatedBy(c.getString(c.getColumnIndex(KEY_GROUP_CREATED_BY)));
            	
                // adding to list
            	groupList.add(groupDetails);
            } while (c.moveToNext());
        }
       
        if (c != null && !c.isClosed()) {
			  c.close();
			}
		if (db != null && db.isOpen()) {
			  db.close();
		}
 
        return groupList;
	}
	
	
	 public long getMyGroupCount() {
	       
	        // Counts caller rows of type 'IMS Group' whose createdBy is not 'PUBLIC'. A NULL
	        // createdBy fails the <> test, so such rows are not counted. syncAction is not tested,
	        // so soft-deleted group rows are counted.
	        String selectQuery = "SELECT  count(*) as count FROM " + TABLE_CALLER  + " WHERE " + KEY_CALLER_TYPE
	                  + "='IMS Group' and " + 
	        		KEY_CREATED_BY + "<>'PUBLIC'";

	        SQLiteDatabase db = this.getReadableDatabase();
	        Cursor c = db.rawQuery(selectQuery, null);
	        if (c != null) {
	            c.moveToFirst();
	        }
	        long count = c.getLong(c.getColumnIndex("count"));
	        if (c != null && !c.isClosed()) {
				  c.close();
				}
			if (db != null && db.isOpen()) {
				  db.close();
			}
	        return count;
	    }
	 
	
	
	/**
     * getting all non sync Group Contacts
     * */
    public List<GroupDetails> getNonSyncGroupContacts() {
        List<GroupDetails> groupContacts = new ArrayList<GroupDetails>();
        // A NULL groupIsSync counts as 'N', so only rows explicitly marked 'Y' are skipped. Status
        // is not tested, so rows with status 'D' come back as well.
        String selectQuery = "SELECT  * FROM " + TABLE_GROUP_CONTACTS + " WHERE ifnull(" +
        	KEY_GROUP_IS_SYNC + ",'N')<>'Y'" ;
        
 
        
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);
 
        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            do {
            	GroupDetails groupDetails = new GroupDetails();
            	groupDetails.setGroupId(c.getString(c.getColumnIndex(KEY_GROUP_ID)));
            	groupDetails.setGroupCallerId(c.getString(c.getColumnIndex(KEY_GROUP_CALLER_ID)));
            	groupDetails.setStatus(c.getString(c.getColumnIndex(KEY_GROUP_STATUS)));
            	groupDetails.setIsAdmin(c.getString(c.getColumnIndex(KEY_GROUP_IS_ADMIN)));
            	groupDetails.setIsSync(c.getString(c.getColumnIndex(KEY_GROUP_IS_SYNC)));
            	groupDetails.setCreatedBy(c.getString(c.getColumnIndex(KEY_GROUP_CREATED_BY)));
            	
            	groupContacts.add(groupDetails);
            } while (c.moveToNext());
        }
        if (c != null && !c.isClosed()) {
			  c.close();
			}
		if (db != null && db.isOpen()) {
			  db.close();
		}
        return groupContacts;
    }
    
    
	/**
     * getting Group Contacts
     * */
    public List<GroupDetails> getGroupContacts(String groupId) {
        List<GroupDetails> groupContacts = new ArrayList<GroupDetails>();
        // Returns only the group's rows whose status is not 'D'. A NULL status fails the <> test
        // and is left out too.
        String selectQuery = "SELECT  * FROM " + TABLE_GROUP_CONTACTS + " WHERE  " +
        KEY_GROUP_STATUS + "<>'D' AND " +
        KEY_GROUP_ID + "=?" ;
        
 
        
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[] { String.valueOf(groupId) });
 
        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            do {
            	GroupDetails groupDetails = new GroupDetails();
            	// groupId comes from the argument. It equals the column value because the WHERE
            	// clause matches on it.
            	groupDetails.setGroupId(groupId);
            	groupDetails.setGroupCallerId(c.getString(c.getColumnIndex(KEY_GROUP_CALLER_ID)));
            	groupDetails.setStatus(c.getString(c.getColumnIndex(KEY_GROUP_STATUS)));
            	groupDetails.setIsAdmin(c.getString(c.getColumnIndex(KEY_GROUP_IS_ADMIN)));
            	groupDetails.setIsSync(c.getString(c.getColumnIndex(KEY_GROUP_IS_SYNC)));
            	groupDetails.setCreatedBy(c.getString(c.getColumnIndex(KEY_GROUP_CREATED_BY)));
            	
            	groupContacts.add(groupDetails);
            } while (c.moveToNext());
        }
        if (c != null && !c.isClosed()) {
			  c.close();
			}
		if (db != null && db.isOpen()) {
			  db.close();
		}
        return groupContacts;
    }
	
    
   
	//Caller methods
    
    /**
     * Creating caller contacts, or updating the caller if the phone number already exists
     */
    public long createCaller(CallerDetails callerDetails) {
    	// Upsert keyed on getCallerByPhoneNo's suffix match. The update branch returns the number
    	// of rows updated, matched by the found row's callerId, which callerDetails takes. The
    	// insert branch returns the new row id, or -1 if the insert fails.
    	long updatedCaller;
    	// getCallerByPhoneNo opens and closes its own connection before this method asks for one,
    	// so the lookup and the write are separate steps, not one transaction. Because the match
    	// is by suffix, an incoming 5551234 finds a stored +15551234. That row is then updated,
    	// and updatedCaller rewrites its phone number to 5551234.
    	CallerDetails existingCaller = getCallerByPhoneNo(callerDetails.getCallerPhoneNo());
    	if(existingCaller!=null){
    		callerDetails.setCallerId(existingCaller.getCallerId());
    		updatedCaller = updatedCaller(callerDetails);
    	}else{
    		 
    		SQLiteDatabase db = this.getWritableDatabase();
    		
    		 ContentValues values = new ContentValues();
    		 // An id of 0 is left out so that SQLite assigns the next rowid to the INTEGER PRIMARY
    		 // KEY. A non-zero id is inserted as given; if that id is already taken, the insert
    		 // fails and returns -1.
    		 if(callerDetails.getCallerId()!=0){
    			 values.put(KEY_CALLER_ID, callerDetails.getCallerId());
    		 }
    		 values.put(KEY_CALLER_NAME, callerDetails.getCallerName());
    		 values.put(KEY_CALLER_LOCATION, callerDetails.getCallerLocation());
    		 values.put(KEY_CALLER_COUNTRY, callerDetails.getCallerCountry());
    		 values.put(KEY_CALLER_PHONE_NO, callerDetails.getCallerPhoneNo());
    		 values.put(KEY_CALLER_TYPE, callerDetails.getCallerType());
    		 values.put(KEY_CALLER_SUB_TYPE, callerDetails.getCallerSubType());
    		 values.put(KEY_CREATED_BY, callerDetails.getCreatedBy());
    		 // A null or empty isSync becomes 'U', and a null or empty syncAction becomes 'A'. A
    		 // new row therefore always has both set, so the plain syncAction<>'D' filters keep
    		 // it. The update branch has no such defaults.
    		 if((callerDetails.getIsSync()!=null)&&(!"".equals(callerDetails.getIsSync())))
    		 	values.put(KEY_IS_SYNC, callerDetails.getIsSync());
    		 else 
    			values.put(KEY_IS_SYNC, "U");
    		 
    		 if((callerDetails.getSyncAction()!=null)&&(!"".equals(callerDetails.getSyncAction())))
    			 values.put(KEY_SYNC_ACTION, callerDetails.getSyncAction());
    		 else
    			 values.put(KEY_SYNC_ACTION, "A");
    	 
    		
    		 // insert row
    		 updatedCaller = db.insert(TABLE_CALLER, null, values);
    		 if (db != null && db.isOpen()) {
    			  db.close();
    		 }
    		 
    	}
     return updatedCaller;
    }
    
    public long updatedCallerPic(CallerDetails callerDetails) {
        // Writes the picture and the country together, keyed by callerId. A null country in the
        // bean replaces the stored one with NULL. Returns the number of rows changed, 0 for an
        // unknown id.
        SQLiteDatabase db = this.getWritableDatabase();
 
        ContentValues values = new ContentValues();
        values.put(KEY_CALLER_PICTURE, callerDetails.getCallerPic());
        values.put(KEY_CALLER_COUNTRY, callerDetails.getCallerCountry());
        
        // update row
        long rows = db.update(TABLE_CALLER, values, KEY_CALLER_ID + " = ?",
                new String[] { String.valueOf(callerDetails.getCallerId()) });
        if (db != null && db.isOpen()) {
			  db.close();
		}
        return rows;
    }
    
    public long updatedCaller(CallerDetails callerDetails) {
        // Overwrites every listed column with the bean's value, nulls included, and leaves
        // callerPicture and created_on untouched. A null syncAction written here drops the row
        // from every query that uses the plain syncAction<>'D' test.
        SQLiteDatabase db = this.getWritableDatabase();
 
        ContentValues values = new ContentValues();
        values.put(KEY_CALLER_NAME, callerDetails.getCallerName());
        values.put(KEY_CALLER_LOCATION, callerDetails.getCallerLocation());
        values.put(KEY_CALLER_COUNTRY, callerDetails.getCallerCountry());
        values.put(KEY_CALLER_PHONE_NO, callerDetails.getCallerPhoneNo());
        values.put(KEY_CALLER_TYPE, callerDetails.getCallerType());
        values.put(KEY_CALLER_SUB_TYPE, callerDetails.getCallerSubType());
        values.put(KEY_CREATED_BY, callerDetails.getCreatedBy());
        values.put(KEY_IS_SYNC, callerDetails.getIsSync());
        values.put(KEY_SYNC_ACTION, callerDetails.getSyncAction());
        
        
        // update row
        long rows = db.update(TABLE_CALLER, values, KEY_CALLER_ID + " = ?",
                new String[] { String.valueOf(callerDetails.getCallerId()) });
        if (db != null && db.isOpen()) {
			  db.close();
		}
        return rows;
    }
    
    
    
    public long updatedCallerTypeSubType(CallerDetails callerDetails) {
        // Changes only classification, creator and sync state, keyed by callerId. Name, location,
        // country and phone number stay as stored.
        SQLiteDatabase db = this.getWritableDatabase();
 
        ContentValues values = new ContentValues();
        values.put(KEY_CALLER_TYPE, callerDetails.getCallerType());
        values.put(KEY_CALLER_SUB_TYPE, callerDetails.getCallerSubType());
        values.put(KEY_CREATED_BY, callerDetails.getCreatedBy());
        values.put(KEY_IS_SYNC, callerDetails.getIsSync());
        values.put(KEY_SYNC_ACTION, callerDetails.getSyncAction());
        
        
        // update row
        long rows = db.update(TABLE_CALLER, values, KEY_CALLER_ID + " = ?",
                new String[] { String.valueOf(callerDetails.getCallerId()) });
        if (db != null && db.isOpen()) {
			  db.close();
		}
        return rows;
    }
    
    public long updatedCallerSyncStatus(CallerDetails callerDetails) {
        // Only isSync changes. syncAction is kept, so a row marked 'D' by deleteCallers stays
        // marked after its sync flag is set.
        SQLiteDatabase db = this.getWritableDatabase();
 
        ContentValues values = new ContentValues();
        values.put(KEY_IS_SYNC, callerDetails.getIsSync());
        
        // update row
        long rows = db.update(TABLE_CALLER, values, KEY_CALLER_ID + " = ?",
                new String[] { String.valueOf(callerDetails.getCallerId()) });
        if (db != null && db.isOpen()) {
			  db.close();
		}
        return rows;
    }
    
    /**
     * get Caller details of given callerId
     */
    public CallerDetails getCaller(long callerId) {
        // callerId is a long, so it goes into the SQL text instead of being bound. syncAction is
        // not tested, so a soft-deleted caller is still returned. The row is read without checking
        // what moveToFirst returned, so the id must exist.
        SQLiteDatabase db = this.getReadableDatabase();
 
        String selectQuery = "SELECT  * FROM " + TABLE_CALLER + " WHERE "
                + KEY_CALLER_ID + " = " + callerId;
 
       
        Cursor c = db.rawQuery(selectQuery, null);
 
        if (c != null) {
            c.moveToFirst();
        }
 
        CallerDetails callerDetails = new CallerDetails();
      
        callerDetails.setCallerId(c.getLong(c.getColumnIndex(KEY_CALLER_ID)));
        callerDetails.setCallerName(c.getString(c.getColumnIndex(KEY_CALLER_NAME)));
        callerDetails.setCallerLocation(c.getString(c.getColumnIndex(KEY_CALLER_LOCATION)));
        callerDetails.setCallerCountry(c.getString(c.getColumnIndex(KEY_CALLER_COUNTRY)));
        callerDetails.setCallerPhoneNo(c.getString(c.getColumnIndex(KEY_CALLER_PHONE_NO)));
        callerDetails.setCallerType(c.getString(c.getColumnIndex(KEY_CALLER_TYPE)));
        callerDetails.setCallerSubType(c.getString(c.getColumnIndex(KEY_CALLER_SUB_TYPE)));
        callerDetails.setCreatedBy(c.getString(c.getColumnIndex(KEY_CREATED_BY)));
        // created_on is filled by the CURRENT_TIMESTAMP default and parsed here by getDateTime in
        // the default zone. Message times, by contrast, go through the UTC helpers.
        callerDetails.setCreatedOn(getDateTime(c.getString(c.getColumnIndex(KEY_CREATED_ON))));
        callerDetails.setSyncAction(c.getString(c.getColumnIndex(KEY_SYNC_ACTION)));
        callerDetails.setIsSync(c.getString(c.getColumnIndex(KEY_IS_SYNC)));
        callerDetails.setCallerPic(c.getString(c.getColumnIndex(KEY_CALLER_PICTURE)));
      
        if (c != null && !c.isClosed()) {
			  c.close();
			}
		if (db != null && db.isOpen()) {
			  db.close();
		}
        return callerDetails;
    }
    
    
    /**
     * Suggests type, sub type and location from the caller sharing the longest number prefix
     */
    public CallerDetails getSuggestedCallerDetails(String callerPhoneNo) {
        SQLiteDatabase db = this.getReadableDatabase();
 
        // The query is a UNION of one SELECT per prefix length of the number, up to nine digits.
        // Each SELECT tags its rows with noOfDigit = max minus the length, except the one-digit
        // branch, which is tagged '9'. A longer shared prefix therefore gets a smaller tag and
        // sorts first. For 4471, the prefixes 4, 44, 447 and 4471 are tagged '9', '8', '7' and
        // '6', so a stored number beginning 4471 wins.
        int max = 10;
        List<String> args = new ArrayList<String>();
        String selectQuery = "select * from\n(SELECT  " + 
		    		KEY_CALLER_TYPE +"," + KEY_CALLER_SUB_TYPE + "," + 
		    		KEY_CALLER_LOCATION +
		    		",'9' as noOfDigit FROM " +
		    		TABLE_CALLER + " WHERE substr(" + KEY_CALLER_PHONE_NO +",1,1) = ? " ;
		// callerPhoneNo must be non-empty, because substring(0, 1) throws on an empty string. The
		// prefixes are added in the same order as the ? marks they fill.
		args.add(callerPhoneNo.substring(0, 1));
			
			// The loop stops at nine digits, so digits past the ninth never affect the choice. The
			// tags stay single characters '1' to '9', which keeps the text sort in numeric order.
			for (int i = 2; i <= callerPhoneNo.length() && i <= 9; i++) {
				selectQuery += "union \n SELECT  " + 
			    		KEY_CALLER_TYPE + "," + KEY_CALLER_SUB_TYPE + "," + 
			    		KEY_CALLER_LOCATION + ",'" + (max-i) +"' as noOfDigit"
			    		+ " FROM " +
			    		TABLE_CALLER + " WHERE substr(" + KEY_CALLER_PHONE_NO + ",1," + i + ") = ? " ;
				args.add(callerPhoneNo.substring(0, i));
			}
			// UNION drops rows that repeat the same type, subtype, location and tag. No branch
			// filters on syncAction, so a soft-deleted caller can supply the suggestion.
			selectQuery += " ) order by noOfDigit";
			
        
        Cursor c = db.rawQuery(selectQuery, args.toArray(new String[0]));
 		CallerDetails callerDetails = null;
        // Only the first row, the one with the longest matching prefix, is used; among rows with
        // the same tag the order is not defined. With no match at all, the method returns null.
        if (c != null && c.moveToFirst()) {
        	callerDetails = new CallerDetails();
        	callerDetails.setCallerLocation(c.getString(c.getColumnIndex(KEY_CALLER_LOCATION)));
        	callerDetails.setCallerType(c.getString(c.getColumnIndex(KEY_CALLER_TYPE)));
        	callerDetails.setCallerSubType(c.getString(c.getColumnIndex(KEY_CALLER_SUB_TYPE)));
        }
 
       
        if (c != null && !c.isClosed()) {
			  c.close();
			}
		if (db != null && db.isOpen()) {
			  db.close();
		}
        return callerDetails;
    }
    
    
    public CallerDetails getCallerByPhoneNo(String callerPhoneNo) {
        SQLiteDatabase db = this.getReadableDatabase();
 
        // The bound leading % makes this a suffix match. 5551234 finds a stored +15551234 and also
        // 95551234, and the first matching row is returned in no set order. A NULL syncAction
        // reads as 'NN' and passes.
        String selectQuery = "SELECT  * FROM " + TABLE_CALLER + " WHERE "
                + KEY_CALLER_PHONE_NO + " like ? and ifnull(" + KEY_SYNC_ACTION +",'NN')<>'D'";
        
 
       
        Cursor c = db.rawQuery(selectQuery, new String[] { "%" + callerPhoneNo });
 		CallerDetails callerDetails = null;
        // Returns null when nothing matches, which is how createCaller chooses an insert over an
        // update.
        if (c != null && c.moveToFirst()) {
        	callerDetails = new CallerDetails();
        	callerDetails.setCallerId(c.getLong(c.getColumnIndex(KEY_CALLER_ID)));
        	callerDetails.setCallerName(c.getString(c.getColumnIndex(KEY_CALLER_NAME)));
        	callerDetails.setCallerLocation(c.getString(c.getColumnIndex(KEY_CALLER_LOCATION)));
        	callerDetails.setCallerCountry(c.getString(c.getColumnIndex(KEY_CALLER_COUNTRY)));
        	callerDetails.setCallerPhoneNo(c.getString(c.getColumnIndex(KEY_CALLER_PHONE_NO)));
        	callerDetails.setCallerType(c.getString(c.getColumnIndex(KEY_CALLER_TYPE)));
        	callerDetails.setCallerSubType(c.getString(c.getColumnIndex(KEY_CALLER_SUB_TYPE)));
        	callerDetails.setCreatedBy(c.getString(c.getColumnIndex(KEY_CREATED_BY)));
        	callerDetails.setCreatedOn(getDateTime(c.getString(c.getColumnIndex(KEY_CREATED_ON))));
        	callerDetails.setSyncAction(c.getString(c.getColumnIndex(KEY_SYNC_ACTION)));
        	callerDetails.setIsSync(c.getString(c.getColumnIndex(KEY_IS_SYNC)));
        	callerDetails.setCallerPic(c.getString(c.getColumnIndex(KEY_CALLER_PICTURE)));
        	
        }
 
       
        if (c != null && !c.isClosed()) {
			  c.close();
			}
		if (db != null && db.isOpen()) {
			  db.close();
		}
        return callerDetails;
    }
    
    public CallerDetails getCallerByLocation(String callerPhoneNo) {
        SQLiteDatabase db = this.getReadableDatabase();
 
        // The argument is compared with callerLocation, not with a phone number. A NULL location
        // reads as 'N', so passing "N" also matches callers with no location. Only the first match
        // is returned.
        String selectQuery = "SELECT  * FROM " + TABLE_CALLER + " WHERE "
                + "ifnull(" +KEY_CALLER_LOCATION + ",'N')= ?" 
                + " and ifnull(" + KEY_SYNC_ACTION +",'NN')<>'D'";
        
 
       
        Cursor c = db.rawQuery(selectQuery, new String[] { String.valueOf(callerPhoneNo) });
 		CallerDetails callerDetails = null;
        if (c != null && c.moveToFirst()) {
        	callerDetails = new CallerDetails();
        	callerDetails.setCallerId(c.getLong(c.getColumnIndex(KEY_CALLER_ID)));
        	callerDetails.setCallerName(c.getString(c.getColumnIndex(KEY_CALLER_NAME)));
        	callerDetails.setCallerLocation(c.getString(c.getColumnIndex(KEY_CALLER_LOCATION)));
        	callerDetails.setCallerCountry(c.getString(c.getColumnIndex(KEY_CALLER_COUNTRY)));
        	callerDetails.setCallerPhoneNo(c.getString(c.getColumnIndex(KEY_CALLER_PHONE_NO)));
        	callerDetails.setCallerType(c.getString(c.getColumnIndex(KEY_CALLER_TYPE)));
        	callerDetails.setCallerSubType(c.getString(c.getColumnIndex(KEY_CALLER_SUB_TYPE)));
        	callerDetails.setCreatedBy(c.getString(c.getColumnIndex(KEY_CREATED_BY)));
        	callerDetails.setCreatedOn(getDateTime(c.getString(c.getColumnIndex(KEY_CREATED_ON))));
        	callerDetails.setSyncAction(c.getString(c.getColumnIndex(KEY_SYNC_ACTION)));
        	callerDetails.setIsSync(c.getString(c.getColumnIndex(KEY_IS_SYNC)));
        	callerDetails.setCallerPic(c.getString(c.getColumnIndex(KEY_CALLER_PICTURE)));
        	
        }
 
       
        if (c != null && !c.isClosed()) {
			  c.close();
			}
		if (db != null && db.isOpen()) {
			  db.close();
		}
        return callerDetails;
    }
    
    
    
    /**
     * getting all non sync callers
     * */
    public List<CallerDetails> getAllNonSyncCallers() {
        List<CallerDetails> callerList = new ArrayList<CallerDetails>();
        // A NULL isSync counts as not synced, and a NULL createdBy as not 'PUBLIC'. syncAction is
        // not tested, so callers marked 'D' by deleteCallers come back with that action, alongside
        // rows createCaller inserted with 'A'. created_on is not read into these beans.
        String selectQuery = "SELECT  * FROM " + TABLE_CALLER + " where ifnull(" + KEY_IS_SYNC + ",'N')<>'Y' and ifnull(" + KEY_CREATED_BY + ",'')<>'PUBLIC' "; 
        
 
        
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);
 
        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            do {
            	CallerDetails callerDetails = new CallerDetails();
            	callerDetails.setCallerId(c.getLong(c.getColumnIndex(KEY_CALLER_ID)));
            	callerDetails.setCallerName(c.getString(c.getColumnIndex(KEY_CALLER_NAME)));
            	callerDetails.setCallerLocation(c.getString(c.getColumnIndex(KEY_CALLER_LOCATION)));
            	callerDetails.setCallerCountry(c.getString(c.getColumnIndex(KEY_CALLER_COUNTRY)));
            	callerDetails.setCallerPhoneNo(c.getString(c.getColumnIndex(KEY_CALLER_PHONE_NO)));
            	callerDetails.setCallerType(c.getString(c.getColumnIndex(KEY_CALLER_TYPE)));
            	callerDetails.setCallerSubType(c.getString(c.getColumnIndex(KEY_CALLER_SUB_TYPE)));
            	callerDetails.setCreatedBy(c.getString(c.getColumnIndex(KEY_CREATED_BY)));
            	callerDetails.setSyncAction(c.getString(c.getColumnIndex(KEY_SYNC_ACTION)));
            	callerDetails.setIsSync(c.getString(c.getColumnIndex(KEY_IS_SYNC)));
            	callerDetails.setCallerPic(c.getString(c.getColumnIndex(KEY_CALLER_PICTURE)));
            	callerList.add(callerDetails);
            } while (c.moveToNext());
        }
        if (c != null && !c.isClosed()) {
			  c.close();
			}
		if (db != null && db.isOpen()) {
			  db.close();
		}
        return callerList;
    }
    
    public List<CallerDetails> getGroupCallers() {
        List<CallerDetails> callerList = new ArrayList<CallerDetails>();
        // ifnull turns a NULL type into '', which never equals 'IMS Group'. The plain
        // syncAction<>'D' test also leaves out rows whose syncAction is NULL.
        String selectQuery = "SELECT  * FROM " + TABLE_CALLER + " where ifnull(" + KEY_CALLER_TYPE + ",'')="
        		+ "'IMS Group' and " 
                + KEY_SYNC_ACTION + "<>'D'";
        
 
        
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);
 
        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            do {
                CallerDetails callerDetails = new CallerDetails();
                  callerDetails.setCallerId(c.getLong(c.getColumnIndex(KEY_CALLER_ID)));
                  callerDetails.setCallerName(c.getString(c.getColumnIndex(KEY_CALLER_NAME)));
                  callerDetails.setCallerLocation(c.getString(c.getColumnIndex(KEY_CALLER_LOCATION)));
                  callerDetails.setCallerCountry(c.getString(c.getColumnIndex(KEY_CALLER_COUNTRY)));
                  callerDetails.setCallerPhoneNo(c.getString(c.getColumnIndex(KEY_CALLER_PHONE_NO)));
                  callerDetails.setCallerType(c.getString(c.getColumnIndex(KEY_CALLER_TYPE)));
                  callerDetails.setCallerSubType(c.getString(c.getColumnIndex(KEY_CALLER_SUB_TYPE)));
                  callerDetails.setCreatedBy(c.getString(c.getColumnIndex(KEY_CREATED_BY)));
                  callerDetails.setSyncAction(c.getString(c.getColumnIndex(KEY_SYNC_ACTION)));
                  callerDetails.setIsSync(c.getString(c.getColumnIndex(KEY_IS_SYNC)));
                  callerDetails.setCallerPic(c.getString(c.getColumnIndex(KEY_CALLER_PICTURE)));
                  
                  callerList.add(callerDetails);
            } while (c.moveToNext());
        }
        if (c != null && !c.isClosed()) {
			  c.close();
			}
		if (db != null && db.isOpen()) {
			  db.close();
		}
        return callerList;
    }
    
    
    /**
     * getting all non sync non-personal contacts
     * */
    public List<CallerDetails> getNonSyncContacts() {
        List<CallerDetails> callerList = new ArrayList<CallerDetails>();
        
        // The same selection as getAllNonSyncCallers, but type 'Personal' is also skipped. A NULL
        // type reads as 'NO' and is kept.
        String selectQuery = "SELECT  * FROM " + TABLE_CALLER + " where ifnull(" + KEY_CALLER_TYPE + ",'NO')<>'"
        		+ "Personal'" + " and ifnull(" + KEY_IS_SYNC + ",'N')<>'Y' and ifnull(" + KEY_CREATED_BY + ",'')<>'PUBLIC' "; 
        
 
        
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);
 
        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            do {
            	CallerDetails callerDetails = new CallerDetails();
            	callerDetails.setCallerId(c.getLong(c.getColumnIndex(KEY_CALLER_ID)));
            	callerDetails.setCallerName(c.getString(c.getColumnIndex(KEY_CALLER_NAME)));
            	callerDetails.setCallerLocation(c.getString(c.getColumnIndex(KEY_CALLER_LOCATION)));
            	callerDetails.setCallerCountry(c.getString(c.getColumnIndex(KEY_CALLER_COUNTRY)));
            	callerDetails.setCallerPhoneNo(c.getString(c.getColumnIndex(KEY_CALLER_PHONE_NO)));
            	callerDetails.setCallerType(c.getString(c.getColumnIndex(KEY_CALLER_TYPE)));
            	callerDetails.setCallerSubType(c.getString(c.getColumnIndex(KEY_CALLER_SUB_TYPE)));
            	callerDetails.setCreatedBy(c.getString(c.getColumnIndex(KEY_CREATED_BY)));
            	callerDetails.setSyncAction(c.getString(c.getColumnIndex(KEY_SYNC_ACTION)));
            	callerDetails.setIsSync(c.getString(c.getColumnIndex(KEY_IS_SYNC)));
            	callerDetails.setCallerPic(c.getString(c.getColumnIndex(KEY_CALLER_PICTURE)));
            	callerList.add(callerDetails);
            } while (c.moveToNext());
        }
       
        if (c != null && !c.isClosed()) {
			  c.close();
			}
		if (db != null && db.isOpen()) {
			  db.close();
		}
        return callerList;
    }
    
    

    /**
     * getting personal contacts
     * */
    public List<CallerDetails> getPersonalContacts() {
        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_CALLER + " WHERE "
        		 + KEY_SYNC_ACTION + "<>'D' and ifnull("
        		 + KEY_CALLER_TYPE + ",'')=" + "'Personal' order by "
        		 + KEY_CALLER_NAME;
        
        
        // The plain <> test leaves out rows with a NULL syncAction. Rows are ordered by
        // callerName, with NULL names first, as SQLite sorts NULL lowest in ascending order.
        return getContacts(selectQuery);
    }
    
    /**
     * getting All caller
     * */
    public List<CallerDetails> getAllContacts() {
        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_CALLER + " WHERE "
        		 + KEY_SYNC_ACTION + "<>'D'  order by "
        		 + KEY_CALLER_NAME;
        
        
        // Returns every caller type, groups included, except soft-deleted rows and rows with a
        // NULL syncAction.
        return getContacts(selectQuery);
    }
    
    /**
     * getting contacts except group and phone contacts and the own number
     * */
    public List<CallerDetails> getContactsList() {
        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_CALLER + " WHERE "
        		 + "ifnull(" + KEY_SYNC_ACTION + ",'NN')<>'D' and ifnull("
        		 + KEY_CALLER_SUB_TYPE + ",'')<>'Group Contact' and ifnull(" + KEY_CALLER_TYPE + ",'')<>   " 
        		 + "'Phone Contact' "
        		+ "and " + KEY_CALLER_PHONE_NO + "<>?  order by "
        		 + KEY_CALLER_NAME;
        
        
        // Unlike the lists with the plain test, a NULL syncAction reads as 'NN' here and the row
        // is kept. The Util.getIMSNo() value is bound to drop that number by exact match. Rows
        // with a NULL callerPhoneNo also fail the <> test and are left out.
        return getContacts(selectQuery, new String[] { String.valueOf(Util.getIMSNo()) });
    }
    
    /**
     * getting contacts except group and phone contacts and the own number, filtered by name
     * */
    public List<CallerDetails> getContactsListByName(String name) {
        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_CALLER + " WHERE "
        		 + "ifnull(" + KEY_SYNC_ACTION + ",'NN')<>'D' and ifnull("
        		 + KEY_CALLER_SUB_TYPE + ",'')<>'Group Contact' and ifnull(" + KEY_CALLER_TYPE + ",'')<>   " 
        		 + "'Phone Contact' "
        		+ "and UPPER(" + KEY_CALLER_NAME + ") like ? "
        		+ " and " + KEY_CALLER_PHONE_NO + "<>? "
        		+ " order by "
        		 + KEY_CALLER_NAME;
        
        
        // name is upper-cased in Java and callerName with SQLite's UPPER, which folds only ASCII
        // letters. An empty name gives '%%', which matches every non-NULL name. A null name throws
        // at toUpperCase.
        return getContacts(selectQuery, new String[] { "%" + name.toUpperCase() + "%", String.valueOf(Util.getIMSNo()) });
    }
    
    /**
     * getting contacts with country '1'
     * */
            public List<CallerDetails> getPendingContactsList() {
                // Select All Query
                String selectQuery = "SELECT  * FROM " + TABLE_CALLER + " WHERE "
                		 + "ifnull(" + KEY_SYNC_ACTION + ",'NN')<>'D' and ifnull("
                		 + KEY_CALLER_COUNTRY + ",'')='1'";
                		
                
                
                // Selects by the literal country value '1' and ignores type. A NULL syncAction
                // passes here.
                return getContacts(selectQuery);
            }
    
    
    /**
     * getting contacts that are not members of the given group
     * */
    public List<CallerDetails> getContactsListExceptGroupMember(String groupId) {
        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_CALLER + " WHERE "
        		 + KEY_SYNC_ACTION + "<>'D' and ifnull("
        		 + KEY_CALLER_SUB_TYPE + ",'')<>'Group Contact' and ifnull(" + KEY_CALLER_TYPE + ",'')<>   " 
        		 + "'Phone Contact' "
        		 + " and ifnull(" + KEY_CALLER_TYPE + ",'')<>   'IMS Group' "
        		+ "and " + KEY_CALLER_PHONE_NO + "<>? and " + KEY_CALLER_PHONE_NO + " not" +
        		 " in (SELECT  " + KEY_GROUP_CALLER_ID + " FROM " + TABLE_GROUP_CONTACTS + " b WHERE  b." +
        		 KEY_GROUP_ID + "=?) order by "
        		 + KEY_CALLER_NAME;
        
        
        // The NOT IN subquery reads group_contacts rows of any status, so a contact whose
        // membership row has status 'D' is still left out. Only removeGroupDetails or
        // deleteAllGroupDetails makes that contact eligible again. The bound values follow the
        // order of the ? marks: the Util.getIMSNo() number first, then groupId.
        return getContacts(selectQuery, new String[] { String.valueOf(Util.getIMSNo()), String.valueOf(groupId) });
    }
    
    /**
     * getting contacts that are not members of the given group, filtered by name
     * */
    public List<CallerDetails> getContactsListExceptGroupMemberByName(String groupId, String name) {
        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_CALLER + " WHERE "
        		 + KEY_SYNC_ACTION + "<>'D' and ifnull("
        		 + KEY_CALLER_SUB_TYPE + ",'')<>'Group Contact' and ifnull(" + KEY_CALLER_TYPE + ",'')<>   " 
        		 + "'Phone Contact' "
        		 + " and ifnull(" + KEY_CALLER_TYPE + ",'')<>   'IMS Group' "
        		+ "and UPPER(" + KEY_CALLER_NAME + ") like ? "
        		+ "and " + KEY_CALLER_PHONE_NO + "<>? "
        		+ "and " + KEY_CALLER_PHONE_NO + " not" +
        		 " in (SELECT  " + KEY_GROUP_CALLER_ID + " FROM " + TABLE_GROUP_CONTACTS + " b WHERE  b." +
        		 KEY_GROUP_ID + "=?) order by "
        		 + KEY_CALLER_NAME;
        
        
        // Three values are bound in ? order: the upper-cased name pattern, the Util.getIMSNo()
        // number, then groupId. Reordering the SQL clauses means reordering this array.
        return getContacts(selectQuery, new String[] { "%" + name.toUpperCase() + "%", String.valueOf(Util.getIMSNo()), String.valueOf(groupId) });
    }
    
    
    /**
     * getting contacts without groups
     * */
    public List<CallerDetails> getContactsListWithoutGroup() {
        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_CALLER + " WHERE "
        		 + KEY_SYNC_ACTION + "<>'D' and ifnull("
        		 + KEY_CALLER_SUB_TYPE + ",'')<>'Group Contact' and ifnull(" + KEY_CALLER_TYPE + ",'')<>   " 
        		 + "'Phone Contact' "
        		 + " and ifnull(" + KEY_CALLER_TYPE + ",'')<>   'IMS Group' "
        		+ "and " + KEY_CALLER_PHONE_NO + "<>? "
        		+ "order by "
        		 + KEY_CALLER_NAME;
        
        
        // Uses the same filters as getContactsListExceptGroupMember without the membership test.
        // It therefore also drops 'IMS Group' callers, which getContactsList keeps. It uses the
        // plain syncAction test, which drops rows with a NULL syncAction that getContactsList
        // keeps.
        return getContacts(selectQuery, new String[] { String.valueOf(Util.getIMSNo()) });
    }
    /**
     * getting contacts without groups, filtered by name
     * */
    public List<CallerDetails> getContactsListWithoutGroupByName(String name) {
        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_CALLER + " WHERE "
        		 + KEY_SYNC_ACTION + "<>'D' and ifnull("
        		 + KEY_CALLER_SUB_TYPE + ",'')<>'Group Contact' and ifnull(" + KEY_CALLER_TYPE + ",'')<>   " 
        		 + "'Phone Contact' "
        		 + " and ifnull(" + KEY_CALLER_TYPE + ",'')<>   'IMS Group' "
          		+ "and UPPER(" + KEY_CALLER_NAME + ") like ? "
          		+ "and " + KEY_CALLER_PHONE_NO + "<>? order by "
        		 + KEY_CALLER_NAME;
        
        
        // The name pattern is bound before the number because the LIKE clause comes first in the
        // SQL.
        return getContacts(selectQuery, new String[] { "%" + name.toUpperCase() + "%", String.valueOf(Util.getIMSNo()) });
    }
    
    /**
     * getting phone contacts filtered by name
     * */
    public List<CallerDetails> getPhoneContactsListByName(String name) {
        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_CALLER + " WHERE "
        		 + KEY_SYNC_ACTION + "<>'D' and ifnull("
        		 + KEY_CALLER_TYPE + ",'')= " 
        		 + "'Phone Contact' "
        		+ "and UPPER(" + KEY_CALLER_NAME + ") like ?  order by "
        		+ KEY_CALLER_NAME;
        
        
        // Returns only type 'Phone Contact' matching the name. The Util.getIMSNo() exclusion used
        // by the other lists is not applied.
        return getContacts(selectQuery, new String[] { "%" + name.toUpperCase() + "%" });
    }
    
    /**
     * getting phone contacts
     * */
    public List<CallerDetails> getPhoneContactsList() {
        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_CALLER + " WHERE "
        		 + KEY_SYNC_ACTION + "<>'D' and ifnull("
        		 + KEY_CALLER_TYPE + ",'')= " 
        		 + "'Phone Contact' "
        		+ " order by "
        		 + KEY_CALLER_NAME;
        
        
        // The version of getPhoneContactsListByName without the name filter. Rows with a NULL
        // syncAction are left out.
        return getContacts(selectQuery);
    }
    /**
     * get Group Admin 
     * */
	public long getIsAdmin(String groupId,String phoneNo) {
		
		// Counts the pair's active rows whose isAdmin is exactly 'Y'. 0 means the number is not an
		// admin or not a member at all. A NULL isAdmin fails the = test.
		String selectQuery = "SELECT  count(*) as count FROM " + TABLE_GROUP_CONTACTS + " WHERE " +
				KEY_GROUP_ID + "=?" + "  and " + KEY_GROUP_CALLER_ID + "=?"
				+ " AND " + KEY_GROUP_STATUS + "<>'D' " + " AND " +
				KEY_GROUP_IS_ADMIN + "='Y'" 
				;
 
       
		SQLiteDatabase db = this.getReadableDatabase();
		
		
        Cursor c = db.rawQuery(selectQuery, new String[] { String.valueOf(groupId), String.valueOf(phoneNo) });
 
       
       
        if (c != null) {
            c.moveToFirst();
        }
        long count = c.
        getLong(c.getColumnIndex("count"));
        
        if (c != null && !c.isClosed()) {
			  c.close();
			}
		if (db != null && db.isOpen()) {
			  db.close();
		}
 
        return count;
	}
    
    /**
     * getting group members
     * */
    public List<CallerDetails> getGroupMembers(String groupId) {
        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_CALLER + " a," + TABLE_GROUP_CONTACTS + " b" 
        		 + " WHERE " + KEY_SYNC_ACTION + "<>'D'" +
        		 " and "+ KEY_CALLER_TYPE +"<>'IMS Group'" +
        		 " and "+ "a."+ KEY_CALLER_PHONE_NO +"="+ "b."+ KEY_GROUP_CALLER_ID + 
        		 " AND b."+ KEY_GROUP_ID + "=? "
        		 + " AND b."+ KEY_GROUP_STATUS + "<>'D'"
        		 + " order by " + KEY_CALLER_NAME;
        
        
        // Joins caller to group_contacts where the phone number equals groupCallerId. The
        // unqualified syncAction, callerType and callerName resolve to caller, because
        // group_contacts names its columns differently. SELECT * brings isAdmin along, and
        // getContacts copies it into each bean. A caller with two active rows in the group appears
        // twice.
        return getContacts(selectQuery, new String[] { String.valueOf(groupId) });
    }
    /**
     * getting contacts except groups
     * */
    public List<CallerDetails> getOnlyContacts() {
        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_CALLER + " WHERE "
        		 + KEY_SYNC_ACTION + "<>'D'" +
        		 " and "+ KEY_CALLER_TYPE +"<>'IMS Group'" +
        		 "  order by " + KEY_CALLER_NAME;
        
        
        // callerType has no ifnull here, so callers with a NULL type are left out along with
        // groups.
        return getContacts(selectQuery);
    }
    /**
     * getting non-personal, non-public contacts
     * */
    public List<CallerDetails> getUnknownContacts() {
        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_CALLER + " WHERE "
        		 + KEY_SYNC_ACTION + "<>'D'" +
        		 " and ifnull("+ KEY_CALLER_TYPE +",'')<>'Personal' "  
        		 + " and ifnull(" + KEY_CREATED_BY + ",'')<>'PUBLIC'"
        		 + " order by " + KEY_CALLER_PHONE_NO;
        
        
        // Ordered by phone number, not by name. A NULL type and a NULL createdBy both pass the <>
        // tests through ifnull.
        return getContacts(selectQuery);
    }
    /**
     * getting non-personal public contacts
     * */
    public List<CallerDetails> getPublicContacts() {
        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_CALLER + " WHERE "
        		 + KEY_SYNC_ACTION + "<>'D'" +
        		 " and ifnull("+ KEY_CALLER_TYPE +",'')<>'Personal' "  
        		 + "and ifnull(" + KEY_CREATED_BY + ",'')='PUBLIC'"
        		 + " order by " + KEY_CALLER_PHONE_NO;
        
        
        // The 'PUBLIC' counterpart of getUnknownContacts; together the two split non-personal
        // callers by createdBy.
        return getContacts(selectQuery);
    }

    
    
 
    public List<CallerDetails> getContacts(String selectQuery) {
        // The public entry point for a query with no ? marks. The query must return every caller
        // column read below by name.
        return getContacts(selectQuery, null);
    }
 
    private List<CallerDetails> getContacts(String selectQuery, String[] selectionArgs) {
       
 
        List<CallerDetails> callerList = new ArrayList<CallerDetails>();
        
        
        SQLiteDatabase db = this.getReadableDatabase();
        // selectionArgs fill the ? marks in order. null is allowed when the query has none.
        Cursor c = db.rawQuery(selectQuery, selectionArgs);
 
        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            do {
                CallerDetails callerDetails = new CallerDetails();
                // created_on is not read, so beans built here carry no creation date.
                callerDetails.setCallerId(c.getLong(c.getColumnIndex(KEY_CALLER_ID)));
                callerDetails.setCallerName(c.getString(c.getColumnIndex(KEY_CALLER_NAME)));
                callerDetails.setCallerLocation(c.getString(c.getColumnIndex(KEY_CALLER_LOCATION)));
                callerDetails.setCallerCountry(c.getString(c.getColumnIndex(KEY_CALLER_COUNTRY)));
                callerDetails.setCallerPhoneNo(c.getString(c.getColumnIndex(KEY_CALLER_PHONE_NO)));
                callerDetails.setCallerType(c.getString(c.getColumnIndex(KEY_CALLER_TYPE)));
                callerDetails.setCallerSubType(c.getString(c.getColumnIndex(KEY_CALLER_SUB_TYPE)));
                callerDetails.setCreatedBy(c.getString(c.getColumnIndex(KEY_CREATED_BY)));
                callerDetails.setSyncAction(c.getString(c.getColumnIndex(KEY_SYNC_ACTION)));
                callerDetails.setIsSync(c.getString(c.getColumnIndex(KEY_IS_SYNC)));
                callerDetails.setCallerPic(c.getString(c.getColumnIndex(KEY_CALLER_PICTURE)));
                // getColumnIndex returns -1 when the result has no isAdmin column, which is the
                // case for caller-only queries. Only joins with group_contacts, such as
                // getGroupMembers, fill it in.
                if(c.getColumnIndex(KEY_GROUP_IS_ADMIN)!=-1){
            	  callerDetails.setIsAdmin(c.getString(c.getColumnIndex(KEY_GROUP_IS_ADMIN)));
                }
                
                // adding to list
                callerList.add(callerDetails);
            } while (c.moveToNext());
        }
       
        if (c != null && !c.isClosed()) {
			  c.close();
			}
		if (db != null && db.isOpen()) {
			  db.close();
		}
        return callerList;
    }
 
   
    
    /**
     * Marking caller as deleted
     * */
    public long deleteCallers(long callerId) {
        // A soft delete. syncAction 'D' hides the row from the lists that filter on it, and isSync
        // 'N' puts it back into getAllNonSyncCallers and getNonSyncContacts. removeCallers is the
        // physical delete.
        SQLiteDatabase db = this.getWritableDatabase();
 
        ContentValues values = new ContentValues();
        values.put(KEY_IS_SYNC, "N");
        values.put(KEY_SYNC_ACTION, "D");
        
        // update row
        long rows = db.update(TABLE_CALLER, values, KEY_CALLER_ID + " = ?",
                new String[] { String.valueOf(callerId) });
        return rows;
    }
    
    public void removeCallers(long callerId) {
        // Removes the row outright. group_contacts rows holding its phone number are not touched.
        SQLiteDatabase db = this.getWritableDatabase();
        
        db.delete(TABLE_CALLER, KEY_CALLER_ID + " = ?",
                new String[] { String.valueOf(callerId) });
        if (db != null && db.isOpen()) {
			  db.close();
		}
    }
    
    public void clearCallerDetails() {
        // Deletes every caller whose type differs from Constant.IMS_GROUP. Rows with a NULL
        // callerType make the <> test NULL, so they are kept as well.
        SQLiteDatabase db = this.getWritableDatabase();
        
        db.delete(TABLE_CALLER, KEY_CALLER_TYPE + " <> ?",
                new String[] { Constant.IMS_GROUP });
        if (db != null && db.isOpen()) {
			  db.close();
		}
    }
	 
    
   
    //Message details methods
    
    /**
     * Creating Message details
     * */
	public long createMessage(MessageDetails messageDetails) {
        SQLiteDatabase db = this.getWritableDatabase();
 
        ContentValues values = new ContentValues();
        // When the bean has no date, the column is left out and SQLite fills in CURRENT_TIMESTAMP.
        // That value is also UTC text in the same layout, so both kinds of row read back the same
        // way.
        if(messageDetails.getMessageCreatedOn()!=null){
        	values.put(KEY_MESSAGE_CREATED_ON, getUTCStrDateTime(messageDetails.getMessageCreatedOn()));
        }
        values.put(KEY_NO, messageDetails.getNo());
        values.put(KEY_FROM_NO, messageDetails.getFromNo());
        values.put(KEY_TO_NO, messageDetails.getToNo());
        values.put(KEY_MESSAGE, messageDetails.getMessage());
        values.put(KEY_STATUS, messageDetails.getStatus());
        values.put(KEY_SENT_TO_GROUP_BY, messageDetails.getSentToGroupBy());
        values.put(KEY_IS_GROUP_MESSAGE, messageDetails.getIsGroupMessage());
        values.put(KEY_MESSAGE_TYPE, messageDetails.getMessageType());
        values.put(KEY_SERVER_MESSAGE_ID, messageDetails.getServerMessageId());
        values.put(KEY_EXPIRE_DURATION, messageDetails.getExpireDuration());
 
        // insert row
        long messageId = db.insert(TABLE_MESSAGE_DETAILS, null, values);
        	if (db != null && db.isOpen()) {
			  db.close();
		}
     
        // Returns the new messageId, the rowid of the INTEGER PRIMARY KEY, or -1 if the insert
        // fails.
        return messageId;
    }
	
	public long updateMessage(MessageDetails messageDetails) {
        // Changes only the text of one message, by messageId; status, time and server id stay as
        // they are.
        SQLiteDatabase db = this.getWritableDatabase();
 
        ContentValues values = new ContentValues();
        values.put(KEY_MESSAGE, messageDetails.getMessage());
        
        // updating row
        long update_id = db.update(TABLE_MESSAGE_DETAILS, values, KEY_MESSAGE_ID + " = ?",
                new String[] { String.valueOf(messageDetails.getMessageId()) });
        if (db != null && db.isOpen()) {
			  db.close();
		}
        return update_id;
        }
	
	public long updateMessageDetails(MessageDetails messageDetails) {
        // Writes status and serverMessageID together, so a null server id in the bean clears the
        // stored one. updateMessageDeliveryReport finds rows only through that id.
        SQLiteDatabase db = this.getWritableDatabase();
 
        ContentValues values = new ContentValues();
        values.put(KEY_STATUS, messageDetails.getStatus());
        values.put(KEY_SERVER_MESSAGE_ID, messageDetails.getServerMessageId());
        
        // updating row
        long update_id = db.update(TABLE_MESSAGE_DETAILS, values, KEY_MESSAGE_ID + " = ?",
                new String[] { String.valueOf(messageDetails.getMessageId()) });
        if (db != null && db.isOpen()) {
			  db.close();
		}
        return update_id;
    }
	
	public long updateMessageDeliveryReport(String serverMessageId) {
        // Matches by server id, not local id, so every row carrying that serverMessageID gets
        // status 'D'. Returns the number of rows changed.
        SQLiteDatabase db = this.getWritableDatabase();
 
        ContentValues values = new ContentValues();
        values.put(KEY_STATUS, "D");
        
        
        // updating row
        long rows = db.update(TABLE_MESSAGE_DETAILS, values, KEY_SERVER_MESSAGE_ID + " = ?",
                new String[] { serverMessageId });
        if (db != null && db.isOpen()) {
			  db.close();
		}
        return rows;
    }
	
	public long updateMessageReadStatus(String no) {
        // Sets 'R' on every message of the number whose type is not 'O' or 'ON', whatever its
        // current status. Rows with a NULL type make NOT IN NULL and are skipped.
        // getUnreadMessageCount counts status 'D' under the same type test, so after this call it
        // returns 0 for that number.
        SQLiteDatabase db = this.getWritableDatabase();
 
        ContentValues values = new ContentValues();
        values.put(KEY_STATUS, "R");
        
        
        // updating row
        long rows = db.update(TABLE_MESSAGE_DETAILS, values, KEY_NO + " = ?" 
        			+ " AND " + KEY_MESSAGE_TYPE + " not in ('O','ON')" ,
                new String[] { no });
        if (db != null && db.isOpen()) {
			  db.close();
		}
        return rows;
    }
	
    /**
     * get Message details of given messageId
     * */
	public MessageDetails getMessageDetails(long messageId) {
        SQLiteDatabase db = this.getReadableDatabase();
 
        // messageId is a long, so it goes into the SQL text directly.
        String selectQuery = "SELECT  * FROM " + TABLE_MESSAGE_DETAILS + " WHERE "
                + KEY_MESSAGE_ID + " = " + messageId;
 
       
        Cursor c = db.rawQuery(selectQuery, null);
 
        // A message that is no longer stored gives null, which the callers check for.
        if (!c.moveToFirst()) {
            c.close();
            db.close();
            return null;
        }
 
        MessageDetails  messageDetails = new MessageDetails();
        messageDetails.setMessageId(c.getLong(c.getColumnIndex(KEY_MESSAGE_ID)));
        messageDetails.setFromNo(c.getString(c.getColumnIndex(KEY_FROM_NO)));
        messageDetails.setToNo(c.getString(c.getColumnIndex(KEY_TO_NO)));
        messageDetails.setMessage(c.getString(c.getColumnIndex(KEY_MESSAGE)));
        messageDetails.setStatus(c.getString(c.getColumnIndex(KEY_STATUS)));
        // The stored text is UTC, read as the list readers in getMessageDetails(String, String[])
        // and getAllGroupedCallDetails read it.
        messageDetails.setMessageCreatedOn(getDateTime(getLocalDateTime(getUTCDateTime(c.getString(c.getColumnIndex(KEY_MESSAGE_CREATED_ON))))));
        messageDetails.setServerMessageId(c.getString(c.getColumnIndex(KEY_SERVER_MESSAGE_ID)));
        messageDetails.setSentToGroupBy(c.getString(c.getColumnIndex(KEY_SENT_TO_GROUP_BY)));
        messageDetails.setIsGroupMessage(c.getString(c.getColumnIndex(KEY_IS_GROUP_MESSAGE)));
        // expireDuration is not copied here, while the list reader copies it whenever the column
        // is present.
        messageDetails.setMessageType(c.getString(c.getColumnIndex(KEY_MESSAGE_TYPE)));
        
        if (c != null && !c.isClosed()) {
			  c.close();
			}
		if (db != null && db.isOpen()) {
			  db.close();
		}
        return messageDetails;
    }
    
	
    /**
     * get Message details of given no
     * */
	public List<MessageDetails> getMessageDetailsByNo(String no) {
       
        // The LEFT JOIN on sentToGroupBy brings in the name of the live caller whose number equals
        // that value. Messages without such a caller keep every caller column NULL, and two live
        // callers with the same number would repeat the message. Type 'S' is left out and a NULL
        // type is kept. There is no ORDER BY, so rows come in no set order.
        String selectQuery = "SELECT  * FROM " + TABLE_MESSAGE_DETAILS + " a " +
          		" LEFT JOIN " + TABLE_CALLER + " b on a." +  KEY_SENT_TO_GROUP_BY + "=b." + KEY_CALLER_PHONE_NO +" and b." + KEY_SYNC_ACTION  + "<>'D'"
        		+ " WHERE (" + KEY_NO + " = ?)"
        		+ " AND ifnull(a." 
        		+ KEY_MESSAGE_TYPE + ",'NN')<>'S'"
        		;
 
        return getMessageDetails(selectQuery, new String[] { String.valueOf(no) });
    }
    
    
	  /**
     * get the calls made to the given no (the CALL and CALLBACK messages of CallActivity), newest first
     * */
	public List<MessageDetails> getCallDetailsByNo(String no) {
        String selectQuery = "SELECT  * FROM " + TABLE_MESSAGE_DETAILS
        		+ " WHERE " + KEY_NO + " = ? AND " + KEY_MESSAGE_TYPE + " = ? AND (" + KEY_MESSAGE + " LIKE ? OR "
        		+ KEY_MESSAGE + " LIKE ?) ORDER BY " + KEY_MESSAGE_CREATED_ON + " DESC";
        // Selects only type 'S', the rows that getMessageDetailsByNo and getAllGroupedCallDetails
        // leave out. 'CALL %' needs a space after CALL and so does not match CALLBACK rows, which
        // is why the second pattern is needed. LIKE ignores ASCII case. Sorting the UTC text in
        // descending order puts the newest first.
        return getMessageDetails(selectQuery, new String[] { no, "S", "CALL %", "CALLBACK %" });
    }

	  /**
     * get new incoming Message details of given no
     * */
	public List<MessageDetails> getNewMessageDetailsByNo(String no) {
       
        // Selects status 'D' with type 'I', oldest first. 'D' is the status
        // updateMessageDeliveryReport writes and updateMessageReadStatus replaces with 'R'.
        String selectQuery = "SELECT  * FROM " + TABLE_MESSAGE_DETAILS 
        		+ " WHERE " + KEY_NO + " = ? and " 
        		+ KEY_STATUS + "='D'"
        		+ "  AND " + KEY_MESSAGE_TYPE + "='I'"
        		+ " order by " + KEY_MESSAGE_CREATED_ON
        		;
 
        return getMessageDetails(selectQuery, new String[] { String.valueOf(no) });
    }
    
    /**
     * get Pending Message details
     * */
	public List<MessageDetails> getPendingMessageDetails() {
       
        // Selects messages whose fromNo equals Util.getIMSNo() and whose status is still 'N'.
        // updateMessageDetails is the method here that changes that status, by messageId.
        String selectQuery = "SELECT  * FROM " + TABLE_MESSAGE_DETAILS 
        		+ " WHERE (" + KEY_FROM_NO + " = ? and " 
        		+ KEY_STATUS + "='N')"
        		;
 
        return getMessageDetails(selectQuery, new String[] { String.valueOf(Util.getIMSNo()) });
    }
    
    /**
     * get Message details returned by the given query
     * */
	public List<MessageDetails> getMessageDetails(String selectQuery) {
		// The public entry point for queries without ? marks. Any query works as long as it
		// returns the message columns read below by name.
		return getMessageDetails(selectQuery, null);
	}
 
	private List<MessageDetails> getMessageDetails(String selectQuery, String[] selectionArgs) {
		SQLiteDatabase db = this.getReadableDatabase();
 
        List<MessageDetails> messages = new ArrayList<MessageDetails>();
 
        Cursor c = db.rawQuery(selectQuery, selectionArgs);
 
        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            do {
                MessageDetails messageDetails = new MessageDetails();
                messageDetails.setMessageId(c.getLong(c.getColumnIndex(KEY_MESSAGE_ID)));
                messageDetails.setFromNo(c.getString(c.getColumnIndex(KEY_FROM_NO)));
                messageDetails.setToNo(c.getString(c.getColumnIndex(KEY_TO_NO)));
                messageDetails.setMessage(c.getString(c.getColumnIndex(KEY_MESSAGE)));
                // The three calls take the UTC text to an instant, render it in the default zone,
                // and parse it back in that zone, ending on the same instant. In a UTC+2 zone, a
                // stored 10:00:00 becomes the local text 12:00:00 and then the Date for 10:00:00
                // UTC.
                messageDetails.setMessageCreatedOn(getDateTime(getLocalDateTime(getUTCDateTime(c.getString(c.getColumnIndex(KEY_MESSAGE_CREATED_ON))))));
                messageDetails.setStatus(c.getString(c.getColumnIndex(KEY_STATUS)));
                messageDetails.setSentToGroupBy(c.getString(c.getColumnIndex(KEY_SENT_TO_GROUP_BY)));
                
                // callerName exists only when the query joins caller, as getMessageDetailsByNo
                // does; there it names the caller matched on sentToGroupBy.
                if( c.getColumnIndex(KEY_CALLER_NAME)!=-1){
                	messageDetails.setSentToGroupByName(c.getString(c.getColumnIndex(KEY_CALLER_NAME)));	 
                }
                // From version 2 on, every message_details row has expireDuration, through the
                // create statement or onUpgrade. The check keeps ad-hoc queries that don't select
                // the column working.
                if( c.getColumnIndex(KEY_EXPIRE_DURATION)!=-1){
                	messageDetails.setExpireDuration(c.getInt(c.getColumnIndex(KEY_EXPIRE_DURATION)));	 
                }
                
                messageDetails.setServerMessageId(c.getString(c.getColumnIndex(KEY_SERVER_MESSAGE_ID)));
                messageDetails.setIsGroupMessage(c.getString(c.getColumnIndex(KEY_IS_GROUP_MESSAGE)));
                messageDetails.setMessageType(c.getString(c.getColumnIndex(KEY_MESSAGE_TYPE)));
                
 
                // adding to list
                messages.add(messageDetails);
            } while (c.moveToNext());
        }
       
        if (c != null && !c.isClosed()) {
			  c.close();
			}
		if (db != null && db.isOpen()) {
			  db.close();
		}
 
        return messages;
    }

	public long getUnreadMessageCount(String no) {
        
        // count(*) always returns one row, so the cursor has a row to read. A row with a NULL
        // messageType makes NOT IN NULL and is not counted.
        String selectQuery = "SELECT  count(*) as count FROM " + TABLE_MESSAGE_DETAILS 
        		+ " WHERE " + KEY_NO + " = ? and " 
        		+ KEY_STATUS + "='D'" 
        		+ "  AND " + KEY_MESSAGE_TYPE + " not in ('O','ON')"
        		;
 
        SQLiteDatabase db = this.getReadableDatabase();
 
        Cursor c = db.rawQuery(selectQuery, new String[] { String.valueOf(no) });
 
       
       
        if (c != null) {
            c.moveToFirst();
        }
        long count = c.
        getLong(c.getColumnIndex("count"));
        if (c != null && !c.isClosed()) {
			  c.close();
			}
		if (db != null && db.isOpen()) {
			  db.close();
		}
 
        return count;
    }
    
    
    
    /**
     * get the latest message of every number, joined with its caller
     * */
	public List<MessageDetails> getAllGroupedCallDetails() {
        List<MessageDetails> messages = new ArrayList<MessageDetails>();
       
        // '#IMS_SYSTEM' rows are kept out of the join only, not out of the result. They stay in
        // the list with all caller fields NULL. Type 'S' messages are filtered out; a NULL type is
        // kept.
        // max() makes SQLite take the other columns of each group from its newest row.
        String selectQuery = "SELECT  *, max(a." + KEY_MESSAGE_CREATED_ON + ") FROM " + TABLE_MESSAGE_DETAILS + " a"
        						+" LEFT JOIN " + TABLE_CALLER + " b on ifnull(a."+
        						KEY_NO +",'NN')=ifnull(b." + KEY_CALLER_PHONE_NO  +",'NN') and ifnull(b."
        						+ KEY_SYNC_ACTION  + ",'NN')<>'D'"
        						+" AND ifnull(a."+
				        		KEY_NO +",'NN')<>'#IMS_SYSTEM'"+
        						" where ifnull(a."+ 
        						KEY_MESSAGE_TYPE +",'NN')<>'S' group by a."+KEY_NO +
        						" ORDER BY a." + KEY_MESSAGE_CREATED_ON + " DESC";
 
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);
 
        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            do {
                MessageDetails messageDetails = new MessageDetails();
                // Both tables' columns come from SELECT *, and caller and message_details share no
                // column names, so each getColumnIndex resolves to a single column.
                messageDetails.setMessageId(c.getLong(c.getColumnIndex(KEY_MESSAGE_ID)));
                messageDetails.setExpireDuration(c.getInt(c.getColumnIndex(KEY_EXPIRE_DURATION)));
                messageDetails.setFromNo(c.getString(c.getColumnIndex(KEY_FROM_NO)));
                messageDetails.setToNo(c.getString(c.getColumnIndex(KEY_TO_NO)));
                messageDetails.setMessage(c.getString(c.getColumnIndex(KEY_MESSAGE)));
                // ifnull in the join makes a NULL no equal a caller with a NULL phone number,
                // since both sides read as 'NN'. All messages with a NULL no also fall into one
                // group.
                messageDetails.setNo(c.getString(c.getColumnIndex(KEY_NO)));
                messageDetails.setMessageCreatedOn(getDateTime(getLocalDateTime(getUTCDateTime(c.getString(c.getColumnIndex(KEY_MESSAGE_CREATED_ON))))));
                messageDetails.setStatus(c.getString(c.getColumnIndex(KEY_STATUS)));
                messageDetails.setCallerName(c.getString(c.getColumnIndex(KEY_CALLER_NAME)));
                messageDetails.setMessageType(c.getString(c.getColumnIndex(KEY_MESSAGE_TYPE)));
                
                messageDetails.setCallerType(c.getString(c.getColumnIndex(KEY_CALLER_TYPE)));
                messageDetails.setCallerId(c.getLong(c.getColumnIndex(KEY_CALLER_ID)));
                
                messageDetails.setSentToGroupBy(c.getString(c.getColumnIndex(KEY_SENT_TO_GROUP_BY)));
                // KEY_CALLER_NAME is always present in this joined result, so sentToGroupByName
                // gets the same name as callerName, that of the caller joined on no.
                if( c.getColumnIndex(KEY_CALLER_NAME)!=-1){
                	messageDetails.setSentToGroupByName(c.getString(c.getColumnIndex(KEY_CALLER_NAME)));	 
                }
                
                messageDetails.setIsGroupMessage(c.getString(c.getColumnIndex(KEY_IS_GROUP_MESSAGE)));
                messageDetails.setCallerPic(c.getString(c.getColumnIndex(KEY_CALLER_PICTURE)));
                
                // adding to list
                messages.add(messageDetails);
            } while (c.moveToNext());
        }
       
        if (c != null && !c.isClosed()) {
			  c.close();
			}
		if (db != null && db.isOpen()) {
			  db.close();
		}
        return messages;
    }
    
    
    
    
    
   
    /**
     * Deleting a message
     * */
    public void removeMessage(long messageId) {
        SQLiteDatabase db = this.getWritableDatabase();
        // A physical delete by local messageId; a missing id changes nothing.
        db.delete(TABLE_MESSAGE_DETAILS, KEY_MESSAGE_ID + " = ?",
                new String[] { String.valueOf(messageId) });
        if (db != null && db.isOpen()) {
			  db.close();
		}
       
    }
    
    
    /**
     * Deleting messages of given no
     * */
    public void removeMessageByNo(String no) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Deletes a whole conversation by no, including the type 'S' rows that the list readers
        // hide.
        db.delete(TABLE_MESSAGE_DETAILS, KEY_NO + " = ?",
                new String[] { no });
       
        if (db != null && db.isOpen()) {
			  db.close();
		}
    }
    
    /**
     * Deleting messages sent from given no
     * */
    public void removeMessageByFromNo(String no) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Keyed on fromNo, so it removes messages sent from that number in every conversation,
        // whatever their no.
        db.delete(TABLE_MESSAGE_DETAILS, KEY_FROM_NO + " = ?",
                new String[] { no });
        
        if (db != null && db.isOpen()) {
			  db.close();
		}
    }
    
    /**
     * Deleting all messages
     * */
    public void clearMessages() {
        SQLiteDatabase db = this.getWritableDatabase();
        // A null WHERE clause deletes every row; the table and its schema stay.
        db.delete(TABLE_MESSAGE_DETAILS, null,null);
        
        if (db != null && db.isOpen()) {
			  db.close();
		}
    }
    
    
    //Property config table methods
    
    /**
     * Creating Property config
     * */
    public long createPropertyConfig(PropertyConfig propertyConfig) {
        // The same insert-only rule as setProperty applies: a key already present gives -1.
        SQLiteDatabase db = this.getWritableDatabase();
 
        ContentValues values = new ContentValues();
        values.put(KEY_PROPERTY_KEY, propertyConfig.getKey());
        values.put(KEY_PROPERTY_VALUE, propertyConfig.getValue());
        
 
        // insert row
        long rowId = db.insert(TABLE_PROPERTY_CONFIG, null, values);
 
        if (db != null && db.isOpen()) {
			  db.close();
		}
        return rowId;
    }
    
    
    public long setProperty(String key,String value) {
        // Insert-only. propertyKey is the PRIMARY KEY, so a second call with the same key fails,
        // returns -1 and leaves the stored value unchanged; updatedPropertyValue changes an
        // existing key.
        SQLiteDatabase db = this.getWritableDatabase();
 
        ContentValues values = new ContentValues();
        values.put(KEY_PROPERTY_KEY, key);
        values.put(KEY_PROPERTY_VALUE, value);
        
 
        // insert row
        long rowId = db.insert(TABLE_PROPERTY_CONFIG, null, values);
 
        if (db != null && db.isOpen()) {
			  db.close();
		}
        return rowId;
    }
    
    public long updatedPropertyConfig(PropertyConfig propertyConfig) {
        // Update-only. It returns 0 for a key that is not stored yet and inserts nothing, so a key
        // must first be added with createPropertyConfig or setProperty.
        SQLiteDatabase db = this.getWritableDatabase();
 
        ContentValues values = new ContentValues();
        values.put(KEY_PROPERTY_VALUE, propertyConfig.getValue());
        
        // update row
        long rows = db.update(TABLE_PROPERTY_CONFIG, values, KEY_PROPERTY_KEY + " = ?",
                new String[] { String.valueOf(propertyConfig.getKey()) });
        if (db != null && db.isOpen()) {
			  db.close();
		}
        return rows;
    }
    
    
    public long updatedPropertyValue(String key,String value) {
        // String.valueOf turns a null key into the text "null". Because the key is unique, the
        // update returns 1 for a stored key and 0 otherwise.
        SQLiteDatabase db = this.getWritableDatabase();
 
        ContentValues values = new ContentValues();
        values.put(KEY_PROPERTY_VALUE, value);
        
        // update row
        long rows = db.update(TABLE_PROPERTY_CONFIG, values, KEY_PROPERTY_KEY + " = ?",
                new String[] { String.valueOf(key) });
        if (db != null && db.isOpen()) {
			  db.close();
		}
        return rows;
    }
    
    
    public void runSqlQuery(String sqlQuery) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Runs one statement exactly as given, with no bound arguments. execSQL returns no rows,
        // so it suits schema and write statements, and invalid SQL surfaces as an SQLException.
        db.execSQL(sqlQuery);
        if (db != null && db.isOpen()) {
			  db.close();
		}
       
    }
    /**
     * get PropertyConfig details of given key
     * */
    public PropertyConfig  getPropertyConfig(String key) {
        // The first row is read without checking what moveToFirst returned, so the key must be
        // stored. getPropertyValue returns null for a missing key instead.
        SQLiteDatabase db = this.getReadableDatabase();
 
        String selectQuery = "SELECT  * FROM " + TABLE_PROPERTY_CONFIG + " WHERE "
                + KEY_PROPERTY_KEY + " = ?" ;
 
       
        Cursor c = db.rawQuery(selectQuery, new String[] { String.valueOf(key) });
 
        if (c != null) {
            c.moveToFirst();
        }
 
        PropertyConfig propertyConfig = new PropertyConfig();
        propertyConfig.setKey(c.getString(c.getColumnIndex(KEY_PROPERTY_KEY)));
        propertyConfig.setValue(c.getString(c.getColumnIndex(KEY_PROPERTY_VALUE)));
      
       
        if (c != null && !c.isClosed()) {
			  c.close();
			}
		if (db != null && db.isOpen()) {
			  db.close();
		}
        return propertyConfig;
    }
  
    
    /**
     * get property value of given key
     * */
    public String  getPropertyValue(String key) {
        // At most one row matches, because propertyKey is the PRIMARY KEY. A null result means
        // either no row or a stored NULL value.
        SQLiteDatabase db = this.getReadableDatabase();
 
        String selectQuery = "SELECT  * FROM " + TABLE_PROPERTY_CONFIG + " WHERE "
                + KEY_PROPERTY_KEY + " = ?" ;
 
       
        String value=null;
        Cursor c = db.rawQuery(selectQuery, new String[] { String.valueOf(key) });
 
        if (c != null && c.moveToFirst()) {
            value = c.getString(c.getColumnIndex(KEY_PROPERTY_VALUE));
        }
        
       
        if (c != null && !c.isClosed()) {
			  c.close();
			}
		if (db != null && db.isOpen()) {
			  db.close();
		}
        return value;
    }
  
    /**
     * getting All property config
     * */
    public List<PropertyConfig> getAllPropertyConfig() {
        // Returns every stored key, in no set order, since the query has no ORDER BY.
        List<PropertyConfig> propertyList = new ArrayList<PropertyConfig>();
        String selectQuery = "SELECT  * FROM " + TABLE_PROPERTY_CONFIG;
 
        
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);
 
        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            do {
                PropertyConfig propertyConfig = new PropertyConfig();
                propertyConfig.setKey(c.getString(c.getColumnIndex(KEY_PROPERTY_KEY)));
                propertyConfig.setValue(c.getString(c.getColumnIndex(KEY_PROPERTY_VALUE)));
                
 
                // adding to list
                propertyList.add(propertyConfig);
            } while (c.moveToNext());
        }
        if (c != null && !c.isClosed()) {
			  c.close();
			}
		if (db != null && db.isOpen()) {
			  db.close();
		}
        return propertyList;
    }
 
   
    
    /**
     * Deleting property_config
     * */
    public void deletePropertyConfig(long tado_id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // The long tado_id is turned into text and compared with propertyKey, so 42 deletes only
        // the key "42". Keys that are not the text of a whole number cannot be removed through
        // this method.
        db.delete(TABLE_PROPERTY_CONFIG, KEY_PROPERTY_KEY + " = ?",
                new String[] { String.valueOf(tado_id) });
        if (db != null && db.isOpen()) {
			  db.close();
		}
    }
 
  
}
