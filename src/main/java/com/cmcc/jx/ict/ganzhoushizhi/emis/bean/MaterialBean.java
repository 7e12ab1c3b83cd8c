/*
 * Holds one decoded detail reply: a result code and message plus a single Material, which carries
 * the article fields, its attached files and its replies. Only Comment is Parcelable, so replies
 * can be written to a Parcel. File and Material are non-static inner classes, so each instance
 * needs an enclosing MaterialBean.
 */
package com.cmcc.jx.ict.ganzhoushizhi.emis.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class MaterialBean {

	public String result_code;
//	"result_msg": "成功",
	public String result_msg;
	public Material result_data;
	
	public class Material {
		public String Subject;
		public String subject;
		public String PublishDate;
		public String DocAuthor;
		public String NewType;
		public String Body;
		public String phoneNumber;
		public String picPath;
		public String readDocumentCount;
		public String readDocumentCountpass;
		public String unid;

		public List<File> fileList;

		// 评论列表
		public ArrayList<Comment> replyList;
	}
	
	
	public class File {
//	  "create_time": "2015-2-17 11:15:33",
//    "modify_time": "0",
//    "file_path": "",
//    "file_name": "ent_dlp-4.0.1-20140820.205710-2.jar"
//    "file_size": "9632KB",
//    "unid": "FDBI3VN771AZGR1D6"
		public String create_time;
		public String modify_time;
		public String file_path;
		public String file_name;
		public String file_size;
		public String unid;
	}

	public static class Comment implements Parcelable {
		public String body; // 正文
		public String pubDate; // 评论时间
		public String author; // 评论者
		public String category; // 栏目/分类
		public String title; // 标题

		/**
		 * Rebuilds a Comment by reading the five strings in the order writeToParcel wrote them;
		 * changing one order without the other shifts every field into the wrong slot.
		 */
		public static final Creator<Comment> CREATOR = new Creator<Comment>() {

			@Override
			public Comment[] newArray(int size) {
				return new Comment[size];
			}

			@Override
			public Comment createFromParcel(Parcel source) {
				Comment comment = new Comment();

				comment.body = source.readString();
				comment.pubDate = source.readString();
				comment.author = source.readString();
				comment.category = source.readString();
				comment.title = source.readString();

				return comment;
			}
		};

		@Override
		public int describeContents() {
			// No file descriptors are written, so no special content flags are reported.
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// This order is the parcel layout that CREATOR reads back: body, pubDate, author,
			// category, title.
			dest.writeString(body);
			dest.writeString(pubDate);
			dest.writeString(author);
			dest.writeString(category);
			dest.writeString(title);
		}
	}


}
