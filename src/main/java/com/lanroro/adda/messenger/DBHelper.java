/*
 * Keeps the messenger's local data in an encrypted SQLCipher database of eleven tables: contacts
 * and group entries, the login row, activities, one-to-one and group messages, group info and
 * viewers. Construction reads an encrypted passphrase from shared preferences and has DeCryptor
 * turn it into the key that every later getWritableDatabase or getReadableDatabase call passes, so
 * callers go through getInstance first. Every insert, update and delete method catches any
 * exception and reports it as false. The single-value getters return a fallback, while the Cursor
 * getters hand an open cursor to the caller. Unique columns in the schema decide which inserts
 * fail as duplicates.
 */
package com.lanroro.adda.messenger;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Extends the SQLCipher open helper rather than the platform one, so each open call must pass the
 * passphrase held in myrandomkey; without it the encrypted file cannot be read.
 */
public class DBHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "myowndatabase.db";
    /**
     * Raising this number makes onUpgrade run on the next open, and that drops and recreates every
     * table, so all stored rows are lost.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Table and column constants are joined into SQL strings by the methods below, so each must
     * match the name used in the CREATE statements.
     */
    private static final String TABLE_USER = "myUser";
    private static final String TABLE_LOGIN = "logindb";
    private static final String TABLE_ACTIVITY = "useractivity";
    private static final String TABLE_MSG = "msgT";
    private static final String TABLE_GRP = "grpdetails";
    private static final String TABLE_GRPMSG = "grpmsgT";
    private static final String TABLE_GRPINFO = "grpinfoT";
    private static final String TABLE_VIEWERTABLE = "viewerinfo";
    private static final String TABLE_T1 = "table1";
    private static final String TABLE_T2 = "table2";
    private static final String TABLE_T3 = "table3";

    private static final String FULL_NAME = "fullname";
    private static final String MOBILE = "mobile";
    private static final String IMAGE_URL = "imageurl";
    private static final String USER_ID = "userId";
    private static final String MY_STATUS = "mystatus";
    private static final String EMAIL_ID = "email";
    private static final String PASSWORD = "password";
    private static final String USERID = "userid";
    private static final String CONTENT_URL = "contenturl";
    private static final String DATE_TIME = "datetime";
    private static final String FLAG = "flag";
    private static final String NEW_INDICATOR = "newindicator";
    private static final String COLOR = "color";
    private static final String FONT = "font";
    private static final String FONT_COLOR = "fontcolor";
    private static final String FONT_SIZE = "fontsize";
    private static final String FROM_USER = "fromuser";
    private static final String FROM_USERNAME = "fromusername";
    private static final String FROM_NAME = "fromname";
    private static final String MESSAGE_BODY = "messagebody";
    private static final String STATUS = "status";
    private static final String TIME = "time";
    private static final String UNIK = "unik";
    private static final String TO_NAME = "toname";
    private static final String READ_INDICATOR = "read";
    private static final String GROUP_NAME = "groupname";
    private static final String MEMBER_NAME = "membername";
    private static final String MEMBER_ROLE = "memberrole";
    private static final String MEMBER_IMAGE_URL = "memberimageurl";
    private static final String CREATOR_NAME = "creatorname";
    private static final String CREATION_DATE_TIME = "creationdatetime";
    private static final String MY_ROLE = "myrole";
    private static final String ACTIVITY_NO = "activityno";
    private static final String NUMBER = "number";
    private static final String LAST_SEEN = "lastseen";
    /**
     * Public aliases of the login table's column names, so code outside this class can read
     * columns from the cursor returned by getAllLogins.
     */
    public static final String Login_Mobile_Number = MOBILE;
    public static final String Login_User_ID = USERID;

    /**
     * The unique mobile column gives each contact, or suffixed group entry, one row, and makes
     * insertUser fail on a repeat. No shown method reads or writes col1 to col3 in any table.
     */
    private static final String userTable = "CREATE TABLE IF NOT EXISTS myUser(fullname VARCHAR,mobile VARCHAR unique,imageurl VARCHAR,userId VARCHAR,mystatus VARCHAR,col1 VARCHAR,col2 VARCHAR,col3 VARCHAR);";
    private static final String loginTable = "CREATE TABLE IF NOT EXISTS logindb(email VARCHAR,mobile VARCHAR unique,password varchar,userid VARCHAR,col1 VARCHAR,col2 VARCHAR,col3 VARCHAR);";
    /**
     * Because fromuser is unique there is one activity row per sender, which is why updateActivity
     * reports whether a row matched before a caller would insert one.
     */
    private static final String activityTable = "CREATE TABLE IF NOT EXISTS useractivity(contenturl VARCHAR,datetime VARCHAR,flag VARCHAR,newindicator VARCHAR,color VARCHAR,font VARCHAR,fontcolor VARCHAR,fontsize VARCHAR,fromuser VARCHAR unique,fromusername VARCHAR,col1 VARCHAR,col2 VARCHAR,col3 VARCHAR);";
    /**
     * The unique unik column holds fromname + time + toname, built in insertMessage, so the same
     * message from the same sender at the same time is stored only once.
     */
    private static final String messageTable = "CREATE TABLE IF NOT EXISTS msgT(fromname VARCHAR,messagebody VARCHAR,flag VARCHAR,status VARCHAR,time VARCHAR,unik VARCHAR unique,toname VARCHAR,read VARCHAR,col1 VARCHAR,col2 VARCHAR,col3 VARCHAR);";
    /**
     * Here unik is groupname + membername, so a member appears once per group.
     */
    private static final String grouptable = "CREATE TABLE IF NOT EXISTS grpdetails(groupname VARCHAR,membername VARCHAR,memberrole VARCHAR,memberimageurl VARCHAR,unik VARCHAR unique,col1 VARCHAR,col2 VARCHAR,col3 VARCHAR);";
    private static final String grpmsgtable = "CREATE TABLE IF NOT EXISTS grpmsgT(fromname VARCHAR,messagebody VARCHAR,flag VARCHAR,status VARCHAR,time VARCHAR,unik VARCHAR unique,toname VARCHAR,groupname VARCHAR,col1 VARCHAR,col2 VARCHAR,col3 VARCHAR);";
    /**
     * groupname is unique, so each group has one info row and a second insertGroupInfo for it
     * fails.
     */
    private static final String grpinfotable = "CREATE TABLE IF NOT EXISTS grpinfoT(groupname VARCHAR unique,creatorname VARCHAR,creationdatetime VARCHAR,myrole VARCHAR,imageurl VARCHAR,col1 VARCHAR,col2 VARCHAR,col3 VARCHAR);";
    /**
     * number is unique, so the table keeps one viewer row per number, whatever activityno it
     * carries.
     */
    private static final String viewertable = "CREATE TABLE IF NOT EXISTS viewerinfo(activityno VARCHAR,number VARCHAR unique,lastseen VARCHAR,col1 VARCHAR,col2 VARCHAR,col3 VARCHAR);";
    /**
     * table1 to table3 are created and dropped along with the rest, but no shown method queries
     * them.
     */
    private static final String table1 = "CREATE TABLE IF NOT EXISTS table1(col1 VARCHAR,col2 VARCHAR,col3 VARCHAR,col4 VARCHAR,col5 VARCHAR,col6 VARCHAR,col7 VARCHAR,col8 VARCHAR);";
    private static final String table2 = "CREATE TABLE IF NOT EXISTS table2(col1 VARCHAR,col2 VARCHAR,col3 VARCHAR,col4 VARCHAR,col5 VARCHAR,col6 VARCHAR,col7 VARCHAR,col8 VARCHAR);";
    private static final String table3 = "CREATE TABLE IF NOT EXISTS table3(col1 VARCHAR,col2 VARCHAR,col3 VARCHAR,col4 VARCHAR,col5 VARCHAR,col6 VARCHAR,col7 VARCHAR,col8 VARCHAR);";

    /**
     * Static state shared by all calls: instance is what every data method uses instead of this,
     * and myrandomkey is the passphrase those methods pass when opening the database. A second
     * constructor call overwrites cryptor and myrandomkey.
     */
    private static DBHelper instance;
    private static DeCryptor cryptor;
    private static String myrandomkey;

    /**
     * Throws every key-store and cipher exception from the decrypt step, so a missing or damaged
     * stored key stops construction instead of producing a helper without a passphrase.
     */
    public DBHelper(Context context) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException, CertificateException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // the database passphrase is kept encrypted in shared preferences
        SharedPreferences keyPrefs = context.getSharedPreferences("keyreference", Context.MODE_PRIVATE);
        // Both values are stored Base64-encoded under the keys keyd and initvd and are decoded
        // here with Base64.DEFAULT before decryption.
        String storedKey = keyPrefs.getString("keyd", "");
        byte[] iv = Base64.decode(keyPrefs.getString("initvd", ""), Base64.DEFAULT);
        byte[] keyBytes = Base64.decode(storedKey, Base64.DEFAULT);
        // DeCryptor receives the ciphertext, the initialisation vector and the alias dbalias. The
        // string it returns becomes the passphrase for all opens of this database.
        cryptor = new DeCryptor(context);
        myrandomkey = cryptor.decrypt(keyBytes, iv, "dbalias");
    }

    /**
     * Returns the one shared helper. The data methods go through the static instance field, so
     * calling them before this method has run at least once leaves instance null.
     */
    public static synchronized DBHelper getInstance(Context context) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        // synchronized on the class means two threads cannot both see null here and build two
        // helpers that each decrypt the key.
        if (instance == null) {
            // Builds the helper from the application context so it does not keep a reference to
            // whatever Activity or Service first asked for it.
            instance = new DBHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Runs once, when the database file is first created. Each statement uses IF NOT EXISTS, so
     * running it again from onUpgrade or on existing tables does nothing harmful.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(userTable);
        db.execSQL(loginTable);
        db.execSQL(activityTable);
        db.execSQL(messageTable);
        db.execSQL(grouptable);
        db.execSQL(grpmsgtable);
        db.execSQL(grpinfotable);
        db.execSQL(viewertable);
        db.execSQL(table1);
        db.execSQL(table2);
        db.execSQL(table3);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Dropping with IF EXISTS lets the upgrade run even if some table was never created. The
        // order does not matter because no table references another.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER + ";");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOGIN);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ACTIVITY);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MSG);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_GRP);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_GRPMSG);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_GRPINFO);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_VIEWERTABLE);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_T1);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_T2);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_T3);
        // Recreates the full schema after the drops, so an upgrade leaves empty tables in the
        // current layout.
        onCreate(db);
    }

    /**
     * Adds a contact row with a status. insertOrThrow throws when the mobile already exists, and
     * the catch turns that into false, so false here usually means a duplicate mobile.
     */
    public boolean insertUser(String fullname, String mobile, String imgurl, String userid,
                       String status) {
        try {
            SQLiteDatabase db = instance.getWritableDatabase(myrandomkey);
            ContentValues values = new ContentValues();
            values.put(FULL_NAME, fullname);
            values.put(MOBILE, mobile);
            // A null or empty image URL is stored as an empty string, so getImageUrlByMobile
            // returns "" rather than null for such contacts.
            values.put(IMAGE_URL, TextUtils.isEmpty(imgurl) ? "" : imgurl);
            values.put(USER_ID, userid);
            values.put(MY_STATUS, status);
            db.insertOrThrow(TABLE_USER, null, values);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same as insertUser but leaves mystatus unset, so that column stays NULL until
     * updateUserStatus writes it.
     */
    public boolean insertUserWithoutStatus(String fullname, String mobile, String imgurl,
                                        String userid) {
        try {
            SQLiteDatabase db = instance.getWritableDatabase(myrandomkey);
            ContentValues values = new ContentValues();
            values.put(FULL_NAME, fullname);
            values.put(MOBILE, mobile);
            values.put(IMAGE_URL, TextUtils.isEmpty(imgurl) ? "" : imgurl);
            values.put(USER_ID, userid);
            db.insertOrThrow(TABLE_USER, null, values);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Uses insert, which returns -1 on a constraint failure instead of throwing. This method
     * therefore still returns true when the mobile is already present and no row was added.
     */
    public boolean insertLogin(String email, String mobile, String password, String userid) {
        try {
            SQLiteDatabase db = instance.getWritableDatabase(myrandomkey);
            ContentValues values = new ContentValues();
            values.put(EMAIL_ID, email);
            values.put(MOBILE, mobile);
            values.put(PASSWORD, password);
            values.put(USERID, userid);
            db.insert(TABLE_LOGIN, null, values);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Adds one activity row. With fromuser unique, a second activity from the same sender throws
     * in insertOrThrow and the method returns false, leaving the existing row as it was.
     */
    public boolean insertActivity(String contenturl, String datetime, String flag,
                           String newindicator, String color, String font, String fontcolor,
                           String fontsize, String fromuser, String fromusername) {
        try {
            SQLiteDatabase db = instance.getWritableDatabase(myrandomkey);
            ContentValues values = new ContentValues();
            values.put(CONTENT_URL, contenturl);
            values.put(DATE_TIME, datetime);
            values.put(FLAG, flag);
            values.put(NEW_INDICATOR, newindicator);
            values.put(COLOR, color);
            values.put(FONT, font);
            values.put(FONT_COLOR, fontcolor);
            values.put(FONT_SIZE, fontsize);
            values.put(FROM_USER, fromuser);
            values.put(FROM_USERNAME, fromusername);
            db.insertOrThrow(TABLE_ACTIVITY, null, values);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Stores a one-to-one message with its unik key derived from sender, time and receiver. For
     * fromname "amy", time "1700" and toname "bob", unik is "amy1700bob", and a second insert of
     * that triple returns false.
     */
    public boolean insertMessage(String fromname, String messagebody, String flag,
                          String status, String time, String toname, String read) {
        try {
            SQLiteDatabase db = instance.getWritableDatabase(myrandomkey);
            ContentValues values = new ContentValues();
            values.put(FROM_NAME, fromname);
            values.put(MESSAGE_BODY, messagebody);
            values.put(FLAG, flag);
            values.put(STATUS, status);
            values.put(TIME, time);
            values.put(UNIK, fromname + time + toname);
            values.put(TO_NAME, toname);
            values.put(READ_INDICATOR, read);
            db.insertOrThrow(TABLE_MSG, null, values);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Adds a member to a group. unik = groupname + membername, so for "team" and "raj" it is
     * "teamraj", and adding the same member twice returns false.
     */
    public boolean insertGroupMember(String groupname, String membername, String memberrole,
                              String memberimageurl) {
        try {
            SQLiteDatabase db = instance.getWritableDatabase(myrandomkey);
            ContentValues values = new ContentValues();
            values.put(GROUP_NAME, groupname);
            values.put(MEMBER_NAME, membername);
            values.put(MEMBER_ROLE, memberrole);
            values.put(MEMBER_IMAGE_URL, memberimageurl);
            values.put(UNIK, groupname + membername);
            db.insertOrThrow(TABLE_GRP, null, values);
            db.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Group messages use the same unik formula as one-to-one messages. groupname is not part of
     * the key, so two rows that share sender, time and receiver collide even if they are in
     * different groups.
     */
    public boolean insertGroupMessage(String fromname, String messagebody, String flag,
                               String status, String time, String toname, String groupname) {
        try {
            SQLiteDatabase db = instance.getWritableDatabase(myrandomkey);
            ContentValues values = new ContentValues();
            values.put(FROM_NAME, fromname);
            values.put(MESSAGE_BODY, messagebody);
            values.put(FLAG, flag);
            values.put(STATUS, status);
            values.put(TIME, time);
            values.put(UNIK, fromname + time + toname);
            values.put(TO_NAME, toname);
            values.put(GROUP_NAME, groupname);
            db.insertOrThrow(TABLE_GRPMSG, null, values);
            db.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Adds the single info row for a group. The unique groupname makes a second call for the same
     * group return false, and updateGroupCreator, updateGroupImage or updateGroupRole then change
     * it.
     */
    public boolean insertGroupInfo(String groupname, String creatorname, String creationdate,
                            String myrole, String imageurl) {
        try {
            SQLiteDatabase db = instance.getWritableDatabase(myrandomkey);
            ContentValues values = new ContentValues();
            values.put(GROUP_NAME, groupname);
            values.put(CREATOR_NAME, creatorname);
            values.put(CREATION_DATE_TIME, creationdate);
            values.put(MY_ROLE, myrole);
            values.put(IMAGE_URL, imageurl);
            db.insertOrThrow(TABLE_GRPINFO, null, values);
            db.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Uses insert rather than insertOrThrow, so a number that is already stored yields no new row
     * but still returns true. updateViewerLastSeen changes an existing row.
     */
    public boolean insertViewerInfo(String activityno, String number, String lastseen) {
        try {
            SQLiteDatabase db = instance.getWritableDatabase(myrandomkey);
            ContentValues values = new ContentValues();
            values.put(ACTIVITY_NO, activityno);
            values.put(NUMBER, number);
            values.put(LAST_SEEN, lastseen);
            db.insert(TABLE_VIEWERTABLE, null, values);
            db.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Like most updates here it returns true whenever no exception occurs, even if no row has the
     * given mobile, so the result does not tell whether anything changed.
     */
    public boolean updateUserFullname(String mobile, String fullname) {
        try {
            SQLiteDatabase db = instance.getWritableDatabase(myrandomkey);
            ContentValues values = new ContentValues();
            values.put(FULL_NAME, fullname);
            // String.valueOf of a null String gives the text "null", so a null argument matches
            // rows whose mobile is literally "null" rather than failing on a null bind argument.
            db.update(TABLE_USER, values, MOBILE + "=?", new String[]{String.valueOf(mobile)});
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean updateUserImageByMobile(String mobile, String imageurl) {
        try {
            SQLiteDatabase db = instance.getWritableDatabase(myrandomkey);
            ContentValues values = new ContentValues();
            values.put(IMAGE_URL, imageurl);
            db.update(TABLE_USER, values, MOBILE + "=?", new String[]{String.valueOf(mobile)});
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // groups are kept in the user table with the suffix "@admin" or "@member" on the mobile column
    public boolean markUserAsAdmin(String mobile) {
        try {
            // The argument is both the fullname matched and the base of the new mobile value. For
            // "team" every row whose fullname is "team" gets mobile "team@admin", which the unique
            // mobile column rejects if that value already exists.
            String newmobile = mobile + "@admin";
            SQLiteDatabase db = instance.getWritableDatabase(myrandomkey);
            ContentValues values = new ContentValues();
            values.put(MOBILE, newmobile);
            db.update(TABLE_USER, values, FULL_NAME + "=?", new String[]{String.valueOf(mobile)});
            db.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Rewrites all display fields of the activity row keyed by fromuser.
     */
    public boolean updateActivity(String contenturl, String datetime, String flag,
                           String newindicator, String color, String font, String fontcolor,
                           String fontsize, String fromuser) {
        try {
            SQLiteDatabase db = instance.getWritableDatabase(myrandomkey);
            ContentValues values = new ContentValues();
            values.put(CONTENT_URL, contenturl);
            values.put(DATE_TIME, datetime);
            values.put(FLAG, flag);
            values.put(NEW_INDICATOR, newindicator);
            values.put(COLOR, color);
            values.put(FONT, font);
            values.put(FONT_COLOR, fontcolor);
            values.put(FONT_SIZE, fontsize);
            // fromuser is the key and fromusername is left unchanged; updateActivityUsername
            // changes that column. Unlike the other updates it reports whether a row matched, so
            // that callers insert the row that is not there yet
            return db.update(TABLE_ACTIVITY, values, FROM_USER + "=?", new String[]{String.valueOf(fromuser)}) > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sets the userId of the contact with this mobile. At most one row changes because mobile is
     * unique.
     */
    public boolean updateUserIdByMobile(String mobile, String userid) {
        try {
            SQLiteDatabase db = instance.getWritableDatabase(myrandomkey);
            ContentValues values = new ContentValues();
            values.put(USER_ID, userid);
            db.update(TABLE_USER, values, MOBILE + "=?", new String[]{String.valueOf(mobile)});
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Matches on fullname, which is not unique, so every contact or group entry sharing that name
     * gets the same userId.
     */
    public boolean updateUserIdByName(String fullname, String userid) {
        try {
            SQLiteDatabase db = instance.getWritableDatabase(myrandomkey);
            ContentValues values = new ContentValues();
            values.put(USER_ID, userid);
            db.update(TABLE_USER, values, FULL_NAME + "=?", new String[]{String.valueOf(fullname)});
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Like updateUserIdByName, this changes every row with the given fullname, including any
     * suffixed group entries with that name.
     */
    public boolean updateUserImageByName(String fullname, String imageurl) {
        try {
            SQLiteDatabase db = instance.getWritableDatabase(myrandomkey);
            ContentValues values = new ContentValues();
            values.put(IMAGE_URL, imageurl);
            db.update(TABLE_USER, values, FULL_NAME + "=?", new String[]{String.valueOf(fullname)});
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Writes mystatus for one contact, the column that insertUserWithoutStatus leaves unset.
     */
    public boolean updateUserStatus(String mobile, String status) {
        try {
            SQLiteDatabase db = instance.getWritableDatabase(myrandomkey);
            ContentValues values = new ContentValues();
            values.put(MY_STATUS, status);
            db.update(TABLE_USER, values, MOBILE + "=?", new String[]{String.valueOf(mobile)});
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The first argument is matched against the fromuser key and the second becomes the stored
     * fromusername.
     */
    public boolean updateActivityUsername(String username, String fromusername) {
        try {
            SQLiteDatabase db = instance.getWritableDatabase(myrandomkey);
            ContentValues values = new ContentValues();
            values.put(FROM_USERNAME, fromusername);
            db.update(TABLE_ACTIVITY, values, FROM_USER + "=?", new String[]{String.valueOf(username)});
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Both groupname and membername must match, so this touches at most the one row whose unik is
     * their concatenation.
     */
    public boolean updateGroupMemberImage(String groupname, String membername, String imageurl) {
        try {
            SQLiteDatabase db = instance.getWritableDatabase(myrandomkey);
            ContentValues values = new ContentValues();
            values.put(MEMBER_IMAGE_URL, imageurl);
            db.update(TABLE_GRP, values, GROUP_NAME + "=? and " +
                    MEMBER_NAME + "=?", new String[]{String.valueOf(groupname), String.valueOf(membername)});
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Changes creator and creation time together in the single info row for the group.
     */
    public boolean updateGroupCreator(String groupname, String creatorname, String creationdate) {
        try {
            SQLiteDatabase db = instance.getWritableDatabase(myrandomkey);
            ContentValues values = new ContentValues();
            values.put(CREATOR_NAME, creatorname);
            values.put(CREATION_DATE_TIME, creationdate);
            db.update(TABLE_GRPINFO, values, GROUP_NAME + "=?", new String[]{String.valueOf(groupname)});
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean updateGroupImage(String groupname, String imageurl) {
        try {
            SQLiteDatabase db = instance.getWritableDatabase(myrandomkey);
            ContentValues values = new ContentValues();
            values.put(IMAGE_URL, imageurl);
            db.update(TABLE_GRPINFO, values, GROUP_NAME + "=?", new String[]{String.valueOf(groupname)});
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Changes one member's role within one group, matched on both names as in
     * updateGroupMemberImage.
     */
    public boolean updateGroupMemberRole(String groupname, String membername, String memberrole) {
        try {
            SQLiteDatabase db = instance.getWritableDatabase(myrandomkey);
            ContentValues values = new ContentValues();
            values.put(MEMBER_ROLE, memberrole);
            db.update(TABLE_GRP, values, GROUP_NAME + "=? and " + MEMBER_NAME +
                    "=?", new String[]{String.valueOf(groupname), String.valueOf(membername)});
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * myrole lives in the group info row, not in the member table, so this changes the user's own
     * role in the group without touching any member row.
     */
    public boolean updateGroupRole(String groupname, String myrole) {
        try {
            SQLiteDatabase db = instance.getWritableDatabase(myrandomkey);
            ContentValues values = new ContentValues();
            values.put(MY_ROLE, myrole);
            db.update(TABLE_GRPINFO, values, GROUP_NAME + "=?", new String[]{String.valueOf(groupname)});
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Runs raw SQL through execSQL with bound arguments instead of update, so no count of changed
     * rows is available, and the method returns true even when number and activityno match
     * nothing.
     */
    public boolean updateViewerLastSeen(String activityno, String number, String lastseen) {
        try {
            SQLiteDatabase db = instance.getWritableDatabase(myrandomkey);
            db.execSQL("Update " + TABLE_VIEWERTABLE + " set " + LAST_SEEN +
                    "=? where " + NUMBER + "=? and " + ACTIVITY_NO + "=?;",
                    new Object[]{String.valueOf(lastseen), String.valueOf(number), String.valueOf(activityno)});
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sets the status on every message sent by or to this user, in any conversation.
     */
    public boolean updateMessageStatusForUser(String username, String status) {
        try {
            SQLiteDatabase db = instance.getWritableDatabase(myrandomkey);
            ContentValues values = new ContentValues();
            values.put(STATUS, status);
            db.update(TABLE_MSG, values, FROM_NAME + "=?" + " or " +
                    TO_NAME + "=?", new String[]{String.valueOf(username), String.valueOf(username)});
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Runs the same statement as updateMessageStatusForUser: every message with this name as
     * sender or receiver gets the new status.
     */
    public boolean updateMessageStatusForContact(String username, String status) {
        try {
            SQLiteDatabase db = instance.getWritableDatabase(myrandomkey);
            ContentValues values = new ContentValues();
            values.put(STATUS, status);
            db.update(TABLE_MSG, values, FROM_NAME + "=?" + " or " +
                    TO_NAME + "=?", new String[]{String.valueOf(username), String.valueOf(username)});
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Only messages from fromname to toname change; replies in the other direction keep their
     * status.
     */
    public boolean updateMessageStatusBetween(String fromname, String toname, String status) {
        try {
            SQLiteDatabase db = instance.getWritableDatabase(myrandomkey);
            ContentValues values = new ContentValues();
            values.put(STATUS, status);
            db.update(TABLE_MSG, values, FROM_NAME + "=?" + " and " +
                    TO_NAME + "=?", new String[]{String.valueOf(fromname), String.valueOf(toname)});
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Covers both directions of one conversation.
     */
    public boolean updateMessageStatusBothWays(String fromname, String toname, String status) {
        try {
            SQLiteDatabase db = instance.getWritableDatabase(myrandomkey);
            ContentValues values = new ContentValues();
            values.put(STATUS, status);
            // SQL gives AND higher precedence than OR, so this reads as (from=a and to=b) or
            // (from=b and to=a) without brackets. With "amy" and "bob" it matches amy-to-bob and
            // bob-to-amy only.
            db.update(TABLE_MSG, values, FROM_NAME + "=?" + " and " + TO_NAME +
                    "=?" + " or " + FROM_NAME + "=?" + " and " +
                    TO_NAME + "=?", new String[]{String.valueOf(fromname), String.valueOf(toname),
                    String.valueOf(toname), String.valueOf(fromname)});
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Identifies a message by sender and time, the same pair used by getMessageByTime and
     * deleteMessageFromUser.
     */
    public boolean updateMessageRead(String fromname, String time, String read) {
        try {
            SQLiteDatabase db = instance.getWritableDatabase(myrandomkey);
            ContentValues values = new ContentValues();
            values.put(READ_INDICATOR, read);
            db.update(TABLE_MSG, values, FROM_NAME + "=?" + " and " + TIME +
                    "=?", new String[]{String.valueOf(fromname), String.valueOf(time)});
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sets newindicator to the literal "old" for the sender's activity row; insertActivity and
     * updateActivity store whatever value the caller gives.
     */
    public boolean markActivityOld(String fromuser) {
        try {
            SQLiteDatabase db = instance.getWritableDatabase(myrandomkey);
            ContentValues values = new ContentValues();
            values.put(NEW_INDICATOR, "old");
            db.update(TABLE_ACTIVITY, values, FROM_USER + "=?", new String[]{String.valueOf(fromuser)});
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Removes every member row of the group; the group's info row and messages are removed by
     * deleteGroupInfo and deleteGroupMessages.
     */
    public boolean deleteGroupDetails(String groupname) {
        try {
            SQLiteDatabase db = instance.getWritableDatabase(myrandomkey);
            db.execSQL("Delete from " + TABLE_GRP + " where " + GROUP_NAME + "=?;",
                    new Object[]{String.valueOf(groupname)});
            db.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Empties the login table with no filter, so every stored login row is removed.
     */
    public boolean deleteAllLogins() {
        try {
            SQLiteDatabase db = instance.getWritableDatabase(myrandomkey);
            db.execSQL("Delete from " + TABLE_LOGIN + ";");
            db.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean deleteUsersByFullname(String username) {
        try {
            SQLiteDatabase db = instance.getWritableDatabase(myrandomkey);
            // LIKE '%@admin' matches any mobile ending in @admin, for example "team@admin".
            // SQLite's LIKE ignores ASCII case, so "team@ADMIN" also matches.
            db.execSQL("Delete from " + TABLE_USER + " where " + FULL_NAME + "=? and (" + MOBILE +
                    " like '%@admin' or " + MOBILE + " like '%@member');",
                    new Object[]{String.valueOf(username)});
            db.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Mobile is unique, so this removes at most one contact row.
     */
    public boolean deleteUserByMobile(String mobile) {
        try {
            SQLiteDatabase db = instance.getWritableDatabase(myrandomkey);
            db.execSQL("Delete from " + TABLE_USER + " where " + MOBILE + "=?;",
                    new Object[]{String.valueOf(mobile)});
            db.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Removes one member from one group, the row whose unik is groupname + membername.
     */
    public boolean deleteGroupMember(String groupname, String membername) {
        try {
            SQLiteDatabase db = instance.getWritableDatabase(myrandomkey);
            db.execSQL("Delete from "+ TABLE_GRP + " where " + GROUP_NAME +
                    "=? and " + MEMBER_NAME + "=?;",
                    new Object[]{String.valueOf(groupname), String.valueOf(membername)});
            db.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Deletes by time alone, so every one-to-one message stored with that exact time string goes,
     * whichever conversation it belongs to.
     */
    public boolean deleteMessageByTime(String time) {
        try {
            SQLiteDatabase db = instance.getWritableDatabase(myrandomkey);
            db.execSQL("Delete from " + TABLE_MSG + " where " + TIME + "=?;",
                    new Object[]{String.valueOf(time)});
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Deletes by the unik key from insertMessage, so at most one row is removed.
     */
    public boolean deleteMessageByUnik(String unik) {
        try {
            SQLiteDatabase db = instance.getWritableDatabase(myrandomkey);
            db.execSQL("Delete from " + TABLE_MSG + " where " + UNIK + "=?;",
                    new Object[]{String.valueOf(unik)});
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Like deleteMessageByTime, but on group messages, and across all groups.
     */
    public boolean deleteGroupMessagesByTime(String time) {
        try {
            SQLiteDatabase db = instance.getWritableDatabase(myrandomkey);
            db.execSQL("Delete from " + TABLE_GRPMSG + " where " + TIME + "=?;",
                    new Object[]{String.valueOf(time)});
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Narrower than deleteMessageByTime: the sender must also match, as in updateMessageRead.
     */
    public boolean deleteMessageFromUser(String time, String fromname) {
        try {
            SQLiteDatabase db = instance.getWritableDatabase(myrandomkey);
            db.execSQL("Delete from " + TABLE_MSG + " where " + FROM_NAME + "=? and " + TIME + "=?;",
                    new Object[]{String.valueOf(fromname), String.valueOf(time)});
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Removes the whole message history of one group and leaves its member and info rows.
     */
    public boolean deleteGroupMessages(String groupname) {
        try {
            SQLiteDatabase db = instance.getWritableDatabase(myrandomkey);
            db.execSQL("Delete from " + TABLE_GRPMSG + " where " + GROUP_NAME + "=?;",
                    new Object[]{String.valueOf(groupname)});
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean deleteGroupInfo(String groupname) {
        try {
            SQLiteDatabase db = instance.getWritableDatabase(myrandomkey);
            db.execSQL("Delete from " + TABLE_GRPINFO + " where " + GROUP_NAME + "=?;",
                    new Object[]{String.valueOf(groupname)});
            db.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Empties the viewer table for all activities at once.
     */
    public boolean deleteAllViewerInfo() {
        try {
            SQLiteDatabase db = instance.getWritableDatabase(myrandomkey);
            db.execSQL("Delete from " + TABLE_VIEWERTABLE + ";");
            db.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The loop keeps the last row's value. mobile is unique, so at most one row comes back and the
     * result is either its image URL or "" when no contact has this mobile.
     */
    public String getImageUrlByMobile(String mobile) {
        String s = "";
        SQLiteDatabase db = instance.getReadableDatabase(myrandomkey);
        android.database.Cursor crs = db.rawQuery("Select * from " + TABLE_USER + " where " + MOBILE + "=?;",
                new String[]{String.valueOf(mobile)});
        // The getCount check is not needed for correctness because moveToNext on an empty cursor
        // returns false straight away.
        if (crs.getCount() > 0) {
            while (crs.moveToNext()) {
                s = crs.getString(crs.getColumnIndex(IMAGE_URL));
            }
        }
        return s;
    }

    /**
     * Returns the stored mobile when a row with exactly this value exists, otherwise "", so a
     * non-empty result shows the mobile is in the user table.
     */
    public String getStoredMobile(String mobile) {
        String s = "";
        SQLiteDatabase db = instance.getReadableDatabase(myrandomkey);
        android.database.Cursor crs = db.rawQuery("Select * from " + TABLE_USER + " where " + MOBILE + "=?;",
                new String[]{String.valueOf(mobile)});
        if (crs.getCount() > 0) {
            while (crs.moveToNext()) {
                s = crs.getString(crs.getColumnIndex(MOBILE));
            }
        }
        return s;
    }

    /**
     * Returns "" when the contact is missing, but a stored row with no status yields null from
     * getString.
     */
    public String getStatusByMobile(String mobile) {
        String s = "";
        SQLiteDatabase db = instance.getReadableDatabase(myrandomkey);
        android.database.Cursor crs = db.rawQuery("Select * from " + TABLE_USER + " where " + MOBILE + "=?;",
                new String[]{String.valueOf(mobile)});
        if (crs.getCount() > 0) {
            while (crs.moveToNext()) {
                s = crs.getString(crs.getColumnIndex(MY_STATUS));
            }
        }
        return s;
    }

    /**
     * Unlike the string getters above, this falls back to null when no contact has the mobile.
     */
    public String getUserIdByMobile(String mobile) {
        String uid = null;
        SQLiteDatabase db = instance.getReadableDatabase(myrandomkey);
        android.database.Cursor crs = db.rawQuery("Select * from " + TABLE_USER + " where " + MOBILE + "=?;",
                new String[]{String.valueOf(mobile)});
        if (crs.getCount() > 0) {
            while (crs.moveToNext()) {
                uid = crs.getString(crs.getColumnIndex(USER_ID));
            }
        }
        return uid;
    }

    /**
     * fullname is not unique, so with several matches the userId of the last row the cursor
     * returns wins; with none the result is null.
     */
    public String getUserIdByName(String fullname) {
        String uid = null;
        SQLiteDatabase db = instance.getReadableDatabase(myrandomkey);
        android.database.Cursor crs = db.rawQuery("Select * from " + TABLE_USER + " where " + FULL_NAME + "=?;",
                new String[]{String.valueOf(fullname)});
        if (crs.getCount() > 0) {
            while (crs.moveToNext()) {
                uid = crs.getString(crs.getColumnIndex(USER_ID));
            }
        }
        return uid;
    }

    /**
     * Falls back to the mobile itself, so callers always get something to display: for "555" with
     * no row, or a row whose fullname is null or empty, the result is "555".
     */
    public String getFullnameByMobile(@NonNull String mobile) {
        String s = mobile;
        SQLiteDatabase db = instance.getReadableDatabase(myrandomkey);
        android.database.Cursor crs = db.rawQuery("Select * from " + TABLE_USER + " where " + MOBILE + "=?;",
                new String[]{String.valueOf(mobile)});
        if (crs.getCount() > 0) {
            while (crs.moveToNext()) {
                String str = crs.getString(crs.getColumnIndex(FULL_NAME));
                // TextUtils.isEmpty is true for both null and "", so an empty stored name never
                // replaces the mobile fallback.
                if ((!TextUtils.isEmpty(str)) && (!str.equals(""))) {
                    s = str;
                }
            }
        }
        return s;
    }

    /**
     * Matching both names finds at most one member row; the result is "" when none matches.
     */
    public String getGroupMemberImage(String groupname, String membername) {
        String s = "";
        SQLiteDatabase db = instance.getReadableDatabase(myrandomkey);
        android.database.Cursor crs = db.rawQuery("Select * from " + TABLE_GRP + " where " + GROUP_NAME +
                "=? and " + MEMBER_NAME + "=?;",
                new String[]{String.valueOf(groupname), String.valueOf(membername)});
        if (crs.getCount() > 0) {
            while (crs.moveToNext()) {
                s = crs.getString(crs.getColumnIndex(MEMBER_IMAGE_URL));
            }
        }
        db.close();
        return s;
    }

    /**
     * fromuser is unique in the activity table, so the result is that sender's single datetime
     * value or "" when the sender has no activity.
     */
    public String getActivityDateTime(String fromuser) {
        String s = "";
        SQLiteDatabase db = instance.getReadableDatabase(myrandomkey);
        android.database.Cursor crs = db.rawQuery("Select * from " + TABLE_ACTIVITY + " where " + FROM_USER +
                "=?;", new String[]{String.valueOf(fromuser)});
        if (crs.getCount() > 0) {
            while (crs.moveToNext()) {
                s = crs.getString(crs.getColumnIndex(DATE_TIME));
            }
        }
        db.close();
        return s;
    }

    /**
     * The caller owns the returned cursor and must close it. The name must start with the key
     * while the mobile only has to contain it: key "98" matches fullname "98 Club" and mobile
     * "4598123".
     */
    public Cursor searchUsers(String key) {
        SQLiteDatabase db = instance.getReadableDatabase(myrandomkey);
        // The key is bound as data, but % and _ typed by the user still act as LIKE wildcards, so
        // "_" matches any single character.
        Cursor crs = db.rawQuery("Select * from " + TABLE_USER + " where " + FULL_NAME + " like ? or " +
                MOBILE + " like ?;", new String[]{key + "%", "%" + key + "%"});
        return crs;
    }

    public Cursor getAllUsers() {
        SQLiteDatabase db = instance.getReadableDatabase(myrandomkey);
        Cursor crs = db.rawQuery("Select * from " + TABLE_USER + ";", null);
        return crs;
    }

    /**
     * Plain contacts only. A row with a NULL mobile is not returned here or by
     * getAdminAndMemberUsers, because NOT LIKE on NULL is not true.
     */
    public Cursor getNonAdminUsers() {
        SQLiteDatabase db = instance.getReadableDatabase(myrandomkey);
        Cursor crs = db.rawQuery("Select * from " + TABLE_USER + " where " + MOBILE +
                " NOT LIKE '%@admin' and " + MOBILE + " NOT LIKE '%@member';", null);
        return crs;
    }

    /**
     * Whole login table; callers can read its columns by the public Login_ names.
     */
    public Cursor getAllLogins() {
        SQLiteDatabase db = instance.getReadableDatabase(myrandomkey);
        Cursor crs = db.rawQuery("Select * from " + TABLE_LOGIN + ";", null);
        return crs;
    }

    public Cursor getAllViewerInfo() {
        SQLiteDatabase db = instance.getReadableDatabase(myrandomkey);
        Cursor crs = db.rawQuery("Select * from " + TABLE_VIEWERTABLE + ";", null);
        return crs;
    }

    public Cursor getAllActivities() {
        SQLiteDatabase db = instance.getReadableDatabase(myrandomkey);
        Cursor crs = db.rawQuery("Select * from " + TABLE_ACTIVITY + ";", null);
        return crs;
    }

    /**
     * Prefix match on fromusername, so "ra" returns activities from "raj" and "rani".
     */
    public Cursor getActivitiesByUsername(String username) {
        SQLiteDatabase db = instance.getReadableDatabase(myrandomkey);
        Cursor crs = db.rawQuery("Select * from " + TABLE_ACTIVITY + " where " + FROM_USERNAME +
                " like ?;", new String[]{username + "%"});
        return crs;
    }

    /**
     * Group entries only, the rows that markUserAsAdmin and deleteUsersByFullname work on.
     */
    public Cursor getAdminAndMemberUsers() {
        SQLiteDatabase db = instance.getReadableDatabase(myrandomkey);
        Cursor crs = db.rawQuery("Select * from " + TABLE_USER + " where " + MOBILE + " like '%@admin' or "+
                MOBILE + " like '%@member';", null);
        return crs;
    }

    /**
     * Returns both directions of one conversation filtered by flag. As with
     * updateMessageStatusBothWays, AND binds tighter than OR, so each direction keeps its own flag
     * test.
     */
    public Cursor getConversation(String myname, String username, String flag) {
        SQLiteDatabase db = instance.getReadableDatabase(myrandomkey);
        // time is a VARCHAR, so ORDER BY compares text: "0959" sorts before "1000", but "959"
        // would sort after it, so times must share one width for this order to be chronological.
        Cursor crs = db.rawQuery("Select * from " + TABLE_MSG + " where " + FROM_NAME + "=? and " +
                TO_NAME + "=? and " + FLAG + "=? or " + FROM_NAME + "=? and " + TO_NAME + "=? and " +
                FLAG + "=? order by " + TIME + " ASC;",
                new String[]{String.valueOf(myname), String.valueOf(username), String.valueOf(flag),
                        String.valueOf(username), String.valueOf(myname), String.valueOf(flag)});
        return crs;
    }

    /**
     * Same two-way query as getConversation, but the third argument is compared with the status
     * column.
     */
    public Cursor getConversationByStatus(String myname, String username, String read) {
        SQLiteDatabase db = instance.getReadableDatabase(myrandomkey);
        Cursor crs = db.rawQuery("Select * from " + TABLE_MSG + " where " + FROM_NAME + "=? and " +
                TO_NAME + "=? and " + STATUS + "=? or " + FROM_NAME + "=? and " + TO_NAME + "=? and " +
                STATUS + "=? order by " + TIME + " ASC;",
                new String[]{String.valueOf(myname), String.valueOf(username), String.valueOf(read),
                        String.valueOf(username), String.valueOf(myname), String.valueOf(read)});
        return crs;
    }

    /**
     * The inverse of getConversationByStatus: messages in either direction whose status differs
     * from the argument. Rows whose status is NULL are excluded, because != on NULL is not true.
     */
    public Cursor getConversationNotStatus(String myname, String username, String read) {
        SQLiteDatabase db = instance.getReadableDatabase(myrandomkey);
        Cursor crs = db.rawQuery("Select * from " + TABLE_MSG + " where " + FROM_NAME + "=? and " +
                TO_NAME + "=? and " + STATUS + "!=? or " + FROM_NAME + "=? and " + TO_NAME + "=? and " +
                STATUS + "!=? order by " + TIME + " ASC;",
                new String[]{String.valueOf(myname), String.valueOf(username), String.valueOf(read),
                        String.valueOf(username), String.valueOf(myname), String.valueOf(read)});
        return crs;
    }

    /**
     * Finds messages by sender and time, the pair that updateMessageRead also uses.
     */
    public Cursor getMessageByTime(String myname, String time) {
        SQLiteDatabase db = instance.getReadableDatabase(myrandomkey);
        Cursor crs = db.rawQuery("Select * from " + TABLE_MSG + " where " + FROM_NAME + "=? and " +
                TIME + "=?;", new String[]{String.valueOf(myname), String.valueOf(time)});
        return crs;
    }

    /**
     * Checks one direction only, from myname to username, against the read column.
     */
    public Cursor getReadMessages(String myname, String username, String read) {
        SQLiteDatabase db = instance.getReadableDatabase(myrandomkey);
        Cursor crs = db.rawQuery("Select * from " + TABLE_MSG + " where " + FROM_NAME + "=? and " +
                TO_NAME + "=? and " + READ_INDICATOR + "=?;",
                new String[]{String.valueOf(myname), String.valueOf(username), String.valueOf(read)});
        return crs;
    }

    /**
     * Every member row of every group; the caller must close the cursor.
     */
    public Cursor getAllGroupDetails() {
        SQLiteDatabase db = instance.getReadableDatabase(myrandomkey);
        Cursor crs = db.rawQuery("Select * from " + TABLE_GRP + ";", null);
        return crs;
    }

    public Cursor getGroupDetailsByGroup(String groupname) {
        SQLiteDatabase db = instance.getReadableDatabase(myrandomkey);
        Cursor crs = db.rawQuery("Select * from " + TABLE_GRP + " where " + GROUP_NAME + "=?;",
                new String[]{String.valueOf(groupname)});
        return crs;
    }

    /**
     * No ORDER BY, so rows come back in whatever order SQLite returns them; getGroupMessagesByFlag
     * gives time order.
     */
    public Cursor getGroupMessages(String groupname) {
        SQLiteDatabase db = instance.getReadableDatabase(myrandomkey);
        Cursor crs = db.rawQuery("Select * from " + TABLE_GRPMSG + " where " + GROUP_NAME + "=?;",
                new String[]{String.valueOf(groupname)});
        return crs;
    }

    /**
     * Filters by flag as well as group and sorts by the text time column, with the same text
     * ordering as getConversation.
     */
    public Cursor getGroupMessagesByFlag(String groupname, String flag) {
        SQLiteDatabase db = instance.getReadableDatabase(myrandomkey);
        Cursor crs = db.rawQuery("Select * from " + TABLE_GRPMSG + " where " + FLAG + "=? and " +
                GROUP_NAME + "=? order by " + TIME + " ASC;",
                new String[]{String.valueOf(flag), String.valueOf(groupname)});
        return crs;
    }

    /**
     * At most one row because groupname is unique in the info table.
     */
    public Cursor getGroupInfo(String groupname) {
        SQLiteDatabase db = instance.getReadableDatabase(myrandomkey);
        Cursor crs = db.rawQuery("Select * from " + TABLE_GRPINFO + " where " + GROUP_NAME + "=?;",
                new String[]{String.valueOf(groupname)});
        return crs;
    }

    public List<String> getAllUserMobiles() {
        List<String> usernumbers;
        usernumbers = new ArrayList<>();
        SQLiteDatabase db = instance.getReadableDatabase(myrandomkey);
        android.database.Cursor crs = db.rawQuery("Select * from " + TABLE_USER + ";", null);
        // This moveToNext advances the cursor before the count check, so the moveToPosition(-1)
        // below is what puts the first row back into the loop.
        crs.moveToNext();
        if (crs.getCount() > 0) {
            // Position -1 sits before the first row, so the following moveToNext lands on row 0
            // and every row is added; for three users the list has three mobiles.
            crs.moveToPosition(-1);
            while (crs.moveToNext()) {
                usernumbers.add(crs.getString(crs.getColumnIndex(MOBILE)));
            }
        }
        return usernumbers;
    }
}
