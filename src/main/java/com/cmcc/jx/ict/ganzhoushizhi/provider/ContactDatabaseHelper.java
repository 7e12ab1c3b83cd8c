/*
 * Creates and migrates the SQLite file contact.db behind the app's provider tables. onCreate runs
 * once, when the file does not yet exist, and creates eleven tables whose column names match the
 * KEY_ constants in classes such as Contact, Chat and Black. When the stored version is below the
 * one set here, onUpgrade runs: from version 13 it rebuilds only the contact and version tables,
 * and from any other older version it drops every table and reruns onCreate. The constructor only
 * stores the name and version; the file is opened, and the callbacks fire, on the first database
 * access.
 */
package com.cmcc.jx.ict.ganzhoushizhi.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ContactDatabaseHelper extends SQLiteOpenHelper
{

	/**
	 * The file is opened under the app's database directory by this name; a new name starts an
	 * empty database and leaves the old file's rows unread.
	 */
	private static final String DATABASE_NAME = "contact.db";
	/**
	 * Raising this runs onUpgrade on existing installs with the stored version as oldVersion; for
	 * example, at 15 an install at 13 would still take the narrow rebuild, while one at 14 would
	 * drop every table.
	 */
	private static final int DATABASE_VERSION = 14;
	public ContactDatabaseHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	/**
	 * contact_id and mail's messageid are unique, so a second row with the same value breaks the
	 * constraint unless the caller picks a conflict strategy; avatar is a blob, while the other
	 * data columns are text.
	 */
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// 企业信息
		db.execSQL("create table company ("
				+ "_id integer primary key autoincrement, " 
				+ "type text, "
				+ "company_id text, " 
				+ "company_name text, "
				+ "lock text);");
		// 联系人
		db.execSQL("create table contact ("
				+ "_id integer primary key autoincrement, " 
				+ "department_id text, " 
				+ "department_name text, "
				+ "parent_id text, " 
				+ "contact_id text unique, " 
				+ "contact_name text, " 
				+ "type text, "
				+ "company_id text, " 
				+ "mobile text, "
				+ "short text, " 
				+ "home text, " 
				+ "email text, " 
				+ "post text, " 
				+ "imvaild text, "
				+ "lastname_py text, "
				+ "lastname_num text, "
				+ "name_py text, " 
				+ "name_num text, " 
				+ "mobile_isdisplay text, "
				+ "rank text, "
				+ "avatar blob, " 
				+ "is_regist text, " 
				+ "reserve_1 text, " 
				+ "reserve_2 text, " 
				+ "reserve_3 text, " 
				+ "reserve_4 text, " 
				+ "reserve_5 text, "
				+ "reserve_6 text, " 
				+ "reserve_7 text, " 
				+ "order_id text, " 
				+ "is_visibility text);");
		// version表
		db.execSQL("create table version ("
				+ "_id integer primary key autoincrement, "
				+ "company_id text, "
				+ "department_version text, " 
				+ "employee_version text);");
		// short_message表
		db.execSQL("create table chat ("
				+ "_id integer primary key autoincrement, " 
				+ "address text, "
				+ "date text, "
				+ "sendOrRecv text, " 
				+ "sender text, " 
				+ "senderAddress text, " 
				+ "contentType text, " 
				+ "chatType text, " 
				+ "status text, "
				+ "message_id text, " 
				+ "length text, " 
				+ "messageBody text);");
		// chatGroup表
		db.execSQL("create table chatGroup (" 
				+ "_id integer primary key autoincrement, " 
				+ "groupid text, " 
				+ "groupname text, "
				+ "describe text, " 
				+ "count text, "
				+ "max text, " 
				+ "members text);");
		// chatGroupMember表
		db.execSQL("create table groupMember ("
				+ "_id integer primary key autoincrement, " 
				+ "group_id text, "
				+ "id text, " 
				+ "name_py text, " 
				+ "lastname_py text, "
				+ "name text);");
		// chatblock表
		db.execSQL("create table chatblock ("
				+ "_id integer primary key autoincrement, "
				+ "address text);");
		// attach表
		db.execSQL("create table attach ("
				+ "_id integer primary key autoincrement, " 
				+ "message_id text, "
				+ "path text, " 
				+ "attachmentname text, "
				+ "attachmentsize text);");
		// 可见性表
		db.execSQL("create table visibility ("
				+ "_id integer primary key autoincrement, " 
				+ "company_id text, "
				+ "department_id text, " 
				+ "rank text);");
		// 黑名单
		db.execSQL("create table black ("
				+ "_id integer primary key autoincrement, "
				+ "number text, " 
				+ "count text, " 
				+ "areacode text);");
		
		//邮件表
		db.execSQL("create table mail ("
				+ "_id integer primary key autoincrement, "
				+ "uid text, "
				+ "account text, " 
				+ "status text, "
				+ "sendOrRecv text, "
				+ "messageid text unique, "
				+ "sender text, "
				+ "receiver text, "
				+ "cc text, "
				+ "replysign text, "
				+ "senddate text, "
				+ "recvdate text, "
				+ "subject text, "
				+ "content text, "
				+ "attachment text, "
				+ "star text, "
				+ "reseve1 text, "
				+ "reseve2 text, "
				+ "reseve3 text"
				+ ");");
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// From 13, only contact and version are rebuilt, so chat, mail, groups, black list and the
		// rest keep their rows; the two definitions below must stay identical to those in
		// onCreate, or upgraded and fresh installs would differ.
		if(oldVersion == 13){
			// The drop must come first, because a plain create table fails when the table already
			// exists.
			db.execSQL("drop table if exists contact");
			db.execSQL("drop table if exists version");
			
			db.execSQL("create table contact ("
					+ "_id integer primary key autoincrement, " 
					+ "department_id text, " 
					+ "department_name text, "
					+ "parent_id text, " 
					+ "contact_id text unique, " 
					+ "contact_name text, " 
					+ "type text, "
					+ "company_id text, " 
					+ "mobile text, "
					+ "short text, " 
					+ "home text, " 
					+ "email text, " 
					+ "post text, " 
					+ "imvaild text, "
					+ "lastname_py text, "
					+ "lastname_num text, "
					+ "name_py text, " 
					+ "name_num text, " 
					+ "mobile_isdisplay text, "
					+ "rank text, "
					+ "avatar blob, " 
					+ "is_regist text, " 
					+ "reserve_1 text, " 
					+ "reserve_2 text, " 
					+ "reserve_3 text, " 
					+ "reserve_4 text, " 
					+ "reserve_5 text, "
					+ "reserve_6 text, " 
					+ "reserve_7 text, " 
					+ "order_id text, " 
					+ "is_visibility text);");
			db.execSQL("create table version ("
					+ "_id integer primary key autoincrement, "
					+ "company_id text, "
					+ "department_version text, " 
					+ "employee_version text);");
		}else{
			// For any other older version, all eleven tables are dropped and all stored rows are
			// lost; "if exists" lets each drop run even when a table is absent.
			db.execSQL("drop table if exists company");
			db.execSQL("drop table if exists attach");
			db.execSQL("drop table if exists black");
			db.execSQL("drop table if exists chat");
			db.execSQL("drop table if exists chatblock");
			db.execSQL("drop table if exists chatGroup");
			db.execSQL("drop table if exists groupMember");
			db.execSQL("drop table if exists contact");
			db.execSQL("drop table if exists version");
			db.execSQL("drop table if exists visibility");
			db.execSQL("drop table if exists mail");
			
			// Reusing onCreate gives the rebuilt database exactly the schema a fresh install gets.
			onCreate(db);
		}
		
	}

}
