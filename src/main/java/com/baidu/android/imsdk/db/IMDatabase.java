/*
 * Opens the per-account SQLite file and creates its seven tables when the file is new.
 * getWritableDb builds a fresh SQLiteOpenHelper on each call and returns its writable handle, so
 * the caller owns that handle and closes it. The schema lives only in TABLES, which onCreate
 * applies once.
 */
package com.baidu.android.imsdk.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local store of one account: one SQLite file per uid and appid, with the tables DBManager
 * reads and writes.
 */
public class IMDatabase {

    /**
     * SQLiteOpenHelper stores this in the file. onCreate runs only while the file has no version
     * yet, and a higher number would call onUpgrade, which changes no table.
     */
    private static final int VERSION = 1;

    /**
     * onCreate runs these in array order. The UNIQUE columns (userinfo.uid, groupinfo.group_id,
     * friendgroup.friend_group_id) allow one row per key; groupmember and messagesync carry no
     * unique key.
     */
    private static final String[] TABLES = {
            "CREATE TABLE userinfo (_id INTEGER PRIMARY KEY AUTOINCREMENT, uid INTEGER UNIQUE,"
                    + " username TEXT, head_url TEXT, tiny_url TEXT, username_py TEXT, user_detail TEXT,"
                    + " phone INTEGER, sex INTEGER, status INTEGER, status_reverse INTEGER, alias TEXT,"
                    + " signature TEXT, tag TEXT, friend_group INTEGER, account_type INTEGER,"
                    + " is_info_fetch INTEGER, provice TEXT, city TEXT,"
                    // 0 means "IP data stored"; a new user has none.
                    + " ip_exsit INTEGER DEFAULT 1, ip TEXT, ip_isp TEXT, ip_country TEXT,"
                    + " ip_province TEXT, ip_city TEXT, ip_county TEXT)",
            "CREATE TABLE chatrecord (_id INTEGER PRIMARY KEY AUTOINCREMENT, category INTEGER,"
                    + " contacter INTEGER, name TEXT, last_msg TEXT, last_msg_time INTEGER,"
                    + " last_open_time INTEGER, new_msg_sum INTEGER DEFAULT 0, weight INTEGER DEFAULT 0,"
                    + " show INTEGER DEFAULT 1)",
            "CREATE TABLE message (_id INTEGER PRIMARY KEY AUTOINCREMENT, msgid INTEGER, content TEXT,"
                    + " type INTEGER, from_user INTEGER, time INTEGER, status INTEGER, group_msgid INTEGER,"
                    + " category INTEGER, contacter INTEGER, is_read INTEGER, cmd INTEGER, local_url TEXT)",
            "CREATE TABLE groupinfo (_id INTEGER PRIMARY KEY AUTOINCREMENT, group_id INTEGER UNIQUE,"
                    + " group_name TEXT, create_time INTEGER, group_type INTEGER, description TEXT,"
                    + " member_limitation INTEGER, announcement TEXT, is_receive_message INTEGER,"
                    + " is_need_remind INTEGER, tiny_url TEXT, status INTEGER)",
            "CREATE TABLE groupmember (_id INTEGER PRIMARY KEY AUTOINCREMENT, group_id INTEGER,"
                    + " uid INTEGER, role INTEGER)",
            "CREATE TABLE friendgroup (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " friend_group_id INTEGER UNIQUE, friend_group_name TEXT)",
            "CREATE TABLE messagesync (_id INTEGER PRIMARY KEY AUTOINCREMENT, category INTEGER,"
                    + " contacter INTEGER, max_message_id INTEGER, min_message_id INTEGER)",
    };

    /** A new open handle on the account's database, created with its tables on first use. */
    public static SQLiteDatabase getWritableDb(Context context, String uid, long appid) {
        // Name example: uid "42" and appid 7 give imsdk_42_7.db, so each account and app pair gets
        // a separate store.
        return new SQLiteOpenHelper(context, "imsdk_" + uid + "_" + appid + ".db", null, VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // SQLiteOpenHelper calls this once for a new file, inside a transaction, so a
                // failing statement leaves no partial schema behind.
                for (String sql : TABLES) {
                    db.execSQL(sql);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
    }
}
