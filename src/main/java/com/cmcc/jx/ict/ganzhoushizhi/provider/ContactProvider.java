/*
 * Exposes one SQLite database through a ContentProvider by mapping each content Uri under
 * AUTHORITY to a table with a static UriMatcher. onCreate opens the database once, and insert,
 * query, update and delete all share that one mDatabase handle. The paths contact/1 and contact/2
 * are views onto the contact table, limited to rows with type=1 and type=2. Any write that changes
 * rows notifies observers of the Uri, and query cursors register on the Uri they were asked for.
 * applyBatch wraps the base class's per-operation dispatch in a single transaction.
 */
package com.cmcc.jx.ict.ganzhoushizhi.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * 用户联系人
 * 
 */
public class ContactProvider extends ContentProvider {

    /**
     * Every Uri pattern below, and the CONTENT_URI constants of Mail, GroupMember and Favorite,
     * are built on this authority, so changing it changes every address at once.
     */
    public static final String AUTHORITY = "com.cmcc.jx.ict.ganzhoushizhi.ContactProvider";
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    /**
     * Set once in onCreate and used by every operation afterwards; this class never closes it.
     */
    private SQLiteDatabase mDatabase;

    /**
     * With NO_MATCH, an unregistered Uri yields -1, which hits no case in the switches: delete and
     * update then return 0, and insert and query return null.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * These codes only select a case in the switch statements, so each value just has to be
     * unique.
     */
    private static final int URI_COMPANY = 0;
    private static final int URI_CONTACT = 1;
    private static final int URI_DEPARTMENT = 2;
    private static final int URI_EMPLOYEE = 3;
    private static final int URI_VERSION = 4;
    private static final int URI_CHAT = 5;
    private static final int URI_GROUP = 6;
    private static final int URI_CHAT_BLOCK = 7;
    private static final int URI_MAIL = 8;
    private static final int URI_ATTACH = 9;
    private static final int URI_VISIBILITY = 10;
    private static final int URI_BLACK = 11;
    private static final int URI_GROUP_MEMBER = 12;

    static {
        sUriMatcher.addURI(AUTHORITY, "company", URI_COMPANY);
        sUriMatcher.addURI(AUTHORITY, "contact", URI_CONTACT);
        // "contact/1" and "contact/2" are literal path segments, not an id wildcard, so a Uri such
        // as contact/5 matches nothing.
        sUriMatcher.addURI(AUTHORITY, "contact/1", URI_DEPARTMENT);
        sUriMatcher.addURI(AUTHORITY, "contact/2", URI_EMPLOYEE);
        sUriMatcher.addURI(AUTHORITY, "version", URI_VERSION);
        sUriMatcher.addURI(AUTHORITY, "chat", URI_CHAT);
        // Mail and GroupMember build CONTENT_URI from their TABLE_NAME, so the literal paths
        // "mail" and "groupMember" here must stay equal to those names.
        sUriMatcher.addURI(AUTHORITY, "chatGroup", URI_GROUP);
        sUriMatcher.addURI(AUTHORITY, "chatblock", URI_CHAT_BLOCK);
        sUriMatcher.addURI(AUTHORITY, "mail", URI_MAIL);
        sUriMatcher.addURI(AUTHORITY, "attach", URI_ATTACH);
        sUriMatcher.addURI(AUTHORITY, "visibility", URI_VISIBILITY);
        sUriMatcher.addURI(AUTHORITY, "black", URI_BLACK);
        sUriMatcher.addURI(AUTHORITY, "groupMember", URI_GROUP_MEMBER);
    }

    @Override
    public boolean onCreate() {
        ContactDatabaseHelper dbOpenHelper = new ContactDatabaseHelper(getContext());
        // The database is opened eagerly, so the later calls use mDatabase without a null check;
        // returning true reports that the provider loaded.
        mDatabase = dbOpenHelper.getWritableDatabase();
        return true;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Stays 0 for an unmatched Uri, so no notification is sent.
        int row = 0;
        String where;
        switch (sUriMatcher.match(uri)) {
        case URI_COMPANY:
            row = mDatabase.delete("company", selection, selectionArgs);
            break;
        case URI_CONTACT: {
            row = mDatabase.delete("contact", selection, selectionArgs);
        }
            break;
        case URI_DEPARTMENT: {
            where = "type=1";
            where = where + (TextUtils.isEmpty(selection) ? "" : " and (" + selection + ")");
            // The type filter comes first, and the caller's selection is wrapped in parentheses so
            // an OR inside it cannot widen the filter: "a=1 or b=2" becomes "type=1 and (a=1 or
            // b=2)". The selectionArgs bind only to placeholders in the caller's part, because
            // "type=1" has none.
            row = mDatabase.delete("contact", where, selectionArgs);
        }
            break;
        case URI_EMPLOYEE: {
            where = "type=2";
            where = where + (TextUtils.isEmpty(selection) ? "" : " and (" + selection + ")");
            row = mDatabase.delete("contact", where, selectionArgs);
        }
            break;
        case URI_VERSION: {
            row = mDatabase.delete("version", selection, selectionArgs);
        }
            break;
        case URI_CHAT: {
            row = mDatabase.delete("chat", selection, selectionArgs);
        }
            break;
        case URI_GROUP:
            row = mDatabase.delete("chatGroup", selection, selectionArgs);
            break;
        case URI_CHAT_BLOCK:
            row = mDatabase.delete("chatblock", selection, selectionArgs);
            break;
        case URI_MAIL:
            row = mDatabase.delete(Mail.TABLE_NAME, selection, selectionArgs);
            break;
        case URI_ATTACH:
            row = mDatabase.delete("attach", selection, selectionArgs);
            break;
        case URI_VISIBILITY:
            row = mDatabase.delete("visibility", selection, selectionArgs);
            break;
        case URI_BLACK:
            row = mDatabase.delete("black", selection, selectionArgs);
            break;
        case URI_GROUP_MEMBER:
            row = mDatabase.delete(GroupMember.TABLE_NAME, selection, selectionArgs);
            break;
        }
        // Observers are told only when at least one row was removed, and they are told on the
        // exact Uri the caller used.
        if (row != 0) {
            Context context = getContext();
            ContentResolver cr = context.getContentResolver();
            cr.notifyChange(uri, null);
        }
        return row;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any Uri.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLiteDatabase.insert returns -1 on failure, so starting at -1 lets an unmatched Uri and
        // a failed insert share the same no-result path.
        long row = -1;
        Uri resultUri = null;
        switch (sUriMatcher.match(uri)) {
        case URI_COMPANY:
            row = mDatabase.insert("company", null, values);
            break;
        case URI_CONTACT:
        // All three contact Uris write to the same table without adding a type column, so the
        // caller's values alone decide whether the row later shows up under contact/1 or
        // contact/2.
        case URI_DEPARTMENT:
        case URI_EMPLOYEE: {
            row = mDatabase.insert("contact", null, values);
        }
            break;
        case URI_VERSION: {
            row = mDatabase.insert("version", null, values);
        }
            break;
        case URI_CHAT: {
            row = mDatabase.insert("chat", null, values);
        }
            break;
        case URI_GROUP:
            row = mDatabase.insert("chatGroup", null, values);
            break;
        case URI_CHAT_BLOCK:
            row = mDatabase.insert("chatblock", null, values);
            break;
        case URI_MAIL:
            row = mDatabase.insert(Mail.TABLE_NAME, null, values);
            break;
        case URI_ATTACH:
            row = mDatabase.insert("attach", null, values);
            break;
        case URI_VISIBILITY:
            row = mDatabase.insert("visibility", null, values);
            break;
        case URI_BLACK:
            row = mDatabase.insert("black", null, values);
            break;
        case URI_GROUP_MEMBER:
            row = mDatabase.insert(GroupMember.TABLE_NAME, null, values);
            break;
        }
        if (row > 0) {
            // The new row id is appended to the request Uri, so inserting into .../chat as row 42
            // returns .../chat/42, and the notification goes to that longer Uri.
            resultUri = ContentUris.withAppendedId(uri, row);
            Context context = getContext();
            ContentResolver cr = context.getContentResolver();
            cr.notifyChange(resultUri, null);
        }
        return resultUri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        String where;
        switch (sUriMatcher.match(uri)) {
        case URI_COMPANY:
            // When no order is given, rows come back sorted by _id ascending; the same default
            // applies to every table below.
            if (TextUtils.isEmpty(sortOrder)) {
                sortOrder = "_id";
            }
            cursor = mDatabase.query("company", projection, selection, selectionArgs, null, null, sortOrder);
            break;
        case URI_CONTACT: {
            if (TextUtils.isEmpty(sortOrder)) {
                sortOrder = "_id";
            }
            cursor = mDatabase.query("contact", projection, selection, selectionArgs, null, null, sortOrder);
        }
            break;
        case URI_DEPARTMENT: {
            where = "type=1";
            where = where + (TextUtils.isEmpty(selection) ? "" : " and (" + selection + ")");
            if (TextUtils.isEmpty(sortOrder)) {
                sortOrder = "_id";
            }
            // Uses the same combined type filter as delete and update, so these three methods see
            // the same subset of contact rows.
            cursor = mDatabase.query("contact", projection, where, selectionArgs, null, null, sortOrder);
        }
            break;
        case URI_EMPLOYEE: {
            where = "type=2";
            where = where + (TextUtils.isEmpty(selection) ? "" : " and (" + selection + ")");
            if (TextUtils.isEmpty(sortOrder)) {
                sortOrder = "_id";
            }
            cursor = mDatabase.query("contact", projection, where, selectionArgs, null, null, sortOrder);
        }
            break;
        case URI_VERSION: {
            if (TextUtils.isEmpty(sortOrder)) {
                sortOrder = "_id";
            }
            cursor = mDatabase.query("version", projection, selection, selectionArgs, null, null, sortOrder);
        }
            break;
        case URI_CHAT: {
            if (TextUtils.isEmpty(sortOrder)) {
                sortOrder = "_id";
            }
            cursor = mDatabase.query("chat", projection, selection, selectionArgs, null, null, sortOrder);
        }
            break;
        case URI_GROUP:
            if (TextUtils.isEmpty(sortOrder)) {
                sortOrder = "_id";
            }
            cursor = mDatabase.query("chatGroup", projection, selection, selectionArgs, null, null, sortOrder);
            break;
        case URI_CHAT_BLOCK:
            if (TextUtils.isEmpty(sortOrder)) {
                sortOrder = "_id";
            }
            cursor = mDatabase.query("chatblock", projection, selection, selectionArgs, null, null, sortOrder);
            break;
        case URI_MAIL:
            if (TextUtils.isEmpty(sortOrder)) {
                // Mail and group member queries fall back to their own KEY_ID constants, which are
                // also "_id".
                sortOrder = Mail.KEY_ID;
            }
            cursor = mDatabase.query(Mail.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
            break;
        case URI_ATTACH:
            if (TextUtils.isEmpty(sortOrder)) {
                sortOrder = "_id";
            }
            cursor = mDatabase.query("attach", projection, selection, selectionArgs, null, null, sortOrder);
            break;
        case URI_VISIBILITY:
            if (TextUtils.isEmpty(sortOrder)) {
                sortOrder = "_id";
            }
            cursor = mDatabase.query("visibility", projection, selection, selectionArgs, null, null,
                    sortOrder);
            break;
        case URI_BLACK:
            if (TextUtils.isEmpty(sortOrder)) {
                sortOrder = "_id";
            }
            cursor = mDatabase.query("black", projection, selection, selectionArgs, null, null,
                    sortOrder);
            break;
        case URI_GROUP_MEMBER:
            if (TextUtils.isEmpty(sortOrder)) {
                sortOrder = GroupMember.KEY_ID;
            }
            cursor = mDatabase.query(GroupMember.TABLE_NAME, projection, selection, selectionArgs, null, null,
                    sortOrder);
            break;
        }
        // 未匹配的 Uri 不返回游标
        if (cursor != null) {
            Context context = getContext();
            ContentResolver cr = context.getContentResolver();
            // Ties the cursor to the requested Uri, so a later notifyChange on that Uri from
            // insert, update or delete tells the cursor's observers that the data changed.
            cursor.setNotificationUri(cr, uri);
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int row = 0;
        String where;
        switch (sUriMatcher.match(uri)) {
        case URI_COMPANY:
            row = mDatabase.update("company", values, selection, selectionArgs);
            break;
        case URI_CONTACT: {
            row = mDatabase.update("contact", values, selection, selectionArgs);
        }
            break;
        case URI_DEPARTMENT: {
            where = "type=1";
            where = where + (TextUtils.isEmpty(selection) ? "" : " and (" + selection + ")");
            // The type is added to the WHERE clause only, so an update through contact/1 can still
            // set type in values and move a row to the other view.
            row = mDatabase.update("contact", values, where, selectionArgs);
        }
            break;
        case URI_EMPLOYEE: {
            where = "type=2";
            where = where + (TextUtils.isEmpty(selection) ? "" : " and (" + selection + ")");
            row = mDatabase.update("contact", values, where, selectionArgs);
        }
            break;
        case URI_VERSION: {
            row = mDatabase.update("version", values, selection, selectionArgs);
        }
            break;
        case URI_CHAT: {
            row = mDatabase.update("chat", values, selection, selectionArgs);
        }
            break;
        case URI_GROUP:
            row = mDatabase.update("chatGroup", values, selection, selectionArgs);
            break;
        case URI_CHAT_BLOCK:
            row = mDatabase.update("chatblock", values, selection, selectionArgs);
            break;
        case URI_MAIL:
            row = mDatabase.update(Mail.TABLE_NAME, values, selection, selectionArgs);
            break;
        case URI_ATTACH:
            row = mDatabase.update("attach", values, selection, selectionArgs);
            break;
        case URI_VISIBILITY:
            row = mDatabase.update("visibility", values, selection, selectionArgs);
            break;
        case URI_BLACK:
            row = mDatabase.update("black", values, selection, selectionArgs);
            break;
        case URI_GROUP_MEMBER:
            row = mDatabase.update(GroupMember.TABLE_NAME, values, selection, selectionArgs);
            break;
        }
        // Unlike delete, which checks for a nonzero count, this checks for a positive count;
        // either way an unmatched Uri, or an update that touched no rows, sends nothing.
        if (row > 0) {
            Context context = getContext();
            ContentResolver cr = context.getContentResolver();
            cr.notifyChange(uri, null);
        }
        return row;
    }

    /**
     * 批量操作，在同一事务中执行
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        // The transaction opens before super.applyBatch, which calls this provider's insert,
        // update and delete for each operation on this thread, so all of their writes go through
        // mDatabase inside it.
        mDatabase.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            // Reached only if every operation finished without throwing; otherwise endTransaction
            // in finally rolls back the whole batch. Change notifications from each operation have
            // already been sent by then, before the commit.
            mDatabase.setTransactionSuccessful();
            return results;
        } finally {
            mDatabase.endTransaction();
        }
    }
}
