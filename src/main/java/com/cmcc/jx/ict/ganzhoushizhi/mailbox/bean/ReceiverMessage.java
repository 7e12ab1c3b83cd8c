/*
 * Wraps one JavaMail MimeMessage and reads its sender, recipients, subject, dates and flags, and
 * walks its MIME tree to get body text and attachments. getMailTextContent starts the recursive
 * getBody walk, which fills bodytext, appends readable text to the shared bodySummaryText buffer
 * and adds entries to the attachment list. getMailTextSummary and getMailTopMessage fill only the
 * summary buffer. Attachment and inline-image bytes go through saveFile into
 * ContactContants.FILE_PATH, with names cleaned by getFileName. The summary buffer is never reset
 * in this class, and the attachment list is replaced only by getMailTextContent, so state builds
 * up across repeated calls.
 */
package com.cmcc.jx.ict.ganzhoushizhi.mailbox.bean;

import com.cmcc.jx.ict.ganzhoushizhi.ContactContants;
import com.cmcc.jx.ict.ganzhoushizhi.mailbox.decoder.SubjectDecoder;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.pop3.POP3Folder;
import com.sun.mail.pop3.POP3Message;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.jsoup.Jsoup;

/**
 * 邮件类
 */
public class ReceiverMessage {
	public static final String TO = "TO";
	public static final String CC = "CC";
	public static final String BCC = "BCC";
	/**
	 * Character class of backslash, slash, colon, asterisk, question mark, double quote, angle
	 * brackets and pipe; filenameFilter deletes every match.
	 */
	private static Pattern FilePattern = Pattern.compile("[\\\\/:*?\"<>|]");

	private MimeMessage mimeMessage = null;
	private String saveAttachPath = "";
	private String bodytext;
	/**
	 * Appended by getBody and getMailTextSummary for every text part they visit, and read back
	 * through getBodySummaryText.
	 */
	private StringBuffer bodySummaryText = new StringBuffer();
	private String dateformat = "yy-MM-dd HH:mm";
	private List<AttachEntity> attachment;
	private String uid;
	/**
	 * Becomes true when a multipart/mixed part, a non-text leaf or a part with an attachment or
	 * inline disposition is seen.
	 */
	private boolean attachflag = false;
	int count = 0;
	/**
	 * Directory that saveFile always writes into.
	 */
	private String defaultPath;

	public ReceiverMessage(MimeMessage mimeMessage) {
		this.mimeMessage = mimeMessage;
		defaultPath = ContactContants.FILE_PATH;
	}

	public void setMimeMessage(MimeMessage mimeMessage) {
		this.mimeMessage = mimeMessage;
	}

	/**
	 * Returns "personal<address>" built from the first From address only, or "" when the message
	 * has no sender.
	 */
	public String getFrom() throws Exception {
		InternetAddress[] address = (InternetAddress[]) mimeMessage.getFrom();
		String from = "";
		if (address == null || address.length == 0) {
			return from;
		}

		from = address[0].getAddress();
		if (from == null) {
			from = "";
		}

		String personal = address[0].getPersonal();
		if (personal == null) {
			personal = "";
		}
		// Only an encoded word that follows other text is decoded here, and the text around it is
		// dropped, so "Ann =?...?= x" keeps just the decoded word; a name that starts with an
		// encoded word is used as getPersonal returned it.
		if (personal.contains("=?") && personal.contains("?=")
				&& !personal.startsWith("=?")) {
			int begin = personal.indexOf("=?");
			int end = personal.indexOf("?=") + 2;
			// Guards against a "?=" that appears before the first "=?", where the substring would
			// be empty or reversed.
			if (end > begin) {
				personal = MimeUtility.decodeText(personal
						.substring(begin, end));

			}
		}

		return personal + "<" + from + ">";
	}

	public String getFromAddress() throws Exception {
		String fromemail = null;
		InternetAddress[] address = (InternetAddress[]) mimeMessage.getFrom();
		if ((address != null) && (address.length > 0)) {
			fromemail = address[0].getAddress();
		}
		return fromemail;
	}

	/**
	 * Returns null when there is no From address or it has no display name; otherwise any encoded
	 * words in the name are decoded.
	 */
	public String getFromName() throws Exception {
		String fromname = null;
		InternetAddress[] address = (InternetAddress[]) mimeMessage.getFrom();
		if ((address != null) && (address.length > 0)) {
			fromname = address[0].getPersonal();
		}

		if (fromname != null)
			fromname = MimeUtility.decodeText(fromname);
		return fromname;
	}

	/**
	 * 获得邮件地址 返回格式： user1<user1@mail.example>,user2<user2@mail.example>
	 */
	public String getMailAddress(String addtype) throws Exception {
		String mailaddr = "";
		// Any value other than the three constants throws; a null addtype fails at the equals
		// call.
		if (!(addtype.equals(TO) || addtype.equals(CC) || addtype.equals(BCC))) {
			throw new Exception("Error emailaddr type!");
		}
		InternetAddress[] address = null;
		if (addtype.equals(TO))
			address = (InternetAddress[]) mimeMessage
					.getRecipients(Message.RecipientType.TO);
		else if (addtype.equals(CC))
			address = (InternetAddress[]) mimeMessage
					.getRecipients(Message.RecipientType.CC);
		else
			address = (InternetAddress[]) mimeMessage
					.getRecipients(Message.RecipientType.BCC);

		if (address != null && address.length > 0) {
			for (int i = 0; i < address.length; i++) {
				String email = address[i].getAddress();
				if (email == null) {
					email = "";
				} else {
					email = MimeUtility.decodeText(email);
				}
				String personal = address[i].getPersonal();
				if (personal == null) {
					personal = "";
				} else {
					personal = MimeUtility.decodeText(personal);
				}

				String compositeto = personal + "<" + email + ">";

				// Each entry gets a leading comma and the first one is cut off below, so two
				// recipients give "A<a@x>,B<b@x>"; no recipients give "".
				mailaddr += "," + compositeto;
			}
			mailaddr = mailaddr.substring(1);
			return mailaddr;
		} else {
			return mailaddr;
		}
	}

	/**
	 * The folder must be a POP3Folder when isImap is false and an IMAPFolder when it is true, or
	 * the cast fails; the IMAP UID is a number turned into text.
	 */
	public String getUid(Folder folder, MimeMessage mm, boolean isImap)
			throws MessagingException {
		String uid;
		if (!isImap) {
			uid = ((POP3Folder) folder).getUID(mm);
		} else {
			uid = String.valueOf(((IMAPFolder) folder).getUID(mm));
		}
		return uid;
	}

	public String getSubject() {
		String subject = "";
		try {
			// The null delimiter asks for the first Subject header only.
			subject = mimeMessage.getHeader("Subject", null);
			String headSubject = "";
			if (subject != null) {
				// 解析编码的邮件主题

				if (subject.contains("=?")) {
					// Plain text before the first encoded word is kept aside and put back in front
					// of the decoded result.
					int index = subject.indexOf("=?");
					if (index > 0) {
						headSubject = subject.substring(0, index);
						subject = subject.substring(index);
					}

					// For Q encoding, line folds and spaces are removed and the regex removes the
					// "?= =?charset?Q?" joins between neighbouring encoded words, merging them
					// into one word before SubjectDecoder sees it.
					if (subject.contains("?=") && subject.contains("?Q?")) {
						subject = subject.replace("\r", "");
						subject = subject.replace("\n", "");
						subject = subject.replace(" ", "");
						subject = subject.replaceAll("\\?==\\?.*?\\?Q\\?", "");
						subject = SubjectDecoder.unfoldAndDecode(subject,
								mimeMessage);
					} else if (subject.contains("?=")
							&& subject.contains("?B?")) {
						subject = subject.replace("\r", "");
						subject = subject.replace("\n", "");
						subject = subject.replace(" ", "");
						subject = decodeAttachName(subject);
					} else {
						subject = SubjectDecoder.unfoldAndDecode(subject,
								mimeMessage);
					}

					subject = headSubject + subject;
				} else {
					// 如果主题中不包含=?,则按GBK重新解码
					subject = new String(subject.getBytes("ISO8859_1"), "GBK");
				}
			}
			// Covers a missing Subject header. Any exception below is swallowed, and the method
			// returns whatever subject held at that moment.
			if (subject == null) {
				subject = "";
			}
		} catch (Exception e) {
		}

		return subject;
	}

	/**
	 * Milliseconds since the epoch, or 0 when the message has no Date header.
	 */
	public long getSentDate() throws Exception {
		Date sentdate = mimeMessage.getSentDate();

		if (sentdate != null) {
			return sentdate.getTime();
		}
		return 0;
	}

	public String getBodyText() {
		return bodytext;
	}

	/**
	 * Line breaks are turned into spaces each time this is read, and the buffer itself is left
	 * unchanged.
	 */
	public String getBodySummaryText() {
		return replaceBodySummary(bodySummaryText.toString());
	}

	public boolean getReplySign() throws MessagingException {
		boolean replysign = false;
		// Any Disposition-Notification-To header, whatever its value, counts as a request for a
		// read receipt.
		String needreply[] = mimeMessage
				.getHeader("Disposition-Notification-To");

		if (needreply != null) {
			replysign = true;
		}

		return replysign;
	}

	public String getMessageId() {
		String messageID = "";
		try {
			// On failure the stack trace is printed and "" is returned.
			messageID = mimeMessage.getMessageID();
		} catch (MessagingException e) {
			e.printStackTrace();
		}
		return messageID;
	}

	public boolean isNew() throws MessagingException {
		return !isFlagSet(Flags.Flag.SEEN);
	}

	public boolean isAnswered() throws MessagingException {
		return isFlagSet(Flags.Flag.ANSWERED);
	}

	public boolean isFlaged() throws MessagingException {
		return isFlagSet(Flags.Flag.FLAGGED);
	}

	public boolean isDeleted() throws MessagingException {
		return isFlagSet(Flags.Flag.DELETED);
	}

	public boolean isDraft() throws MessagingException {
		return isFlagSet(Flags.Flag.DRAFT);
	}

	/**
	 * Checks isSet first, then scans the system flags for the same constant; Flags.Flag values are
	 * shared constants, so == is enough.
	 */
	private boolean isFlagSet(Flags.Flag isFlag) throws MessagingException {
		boolean bFlag = false;
		Flags flags = mimeMessage.getFlags();
		if (mimeMessage.isSet(isFlag))
			return true;

		Flags.Flag[] flag = flags.getSystemFlags();
		for (int i = 0; i < flag.length; i++) {
			if (flag[i] == isFlag) {
				bFlag = true;
				break;
			}
		}

		return bFlag;
	}

	/**
	 * Never clears a flag that is already true; a true result can come from an earlier part or
	 * call. It becomes false only when isMimeType throws.
	 */
	public boolean setAttachFlag(Part part) throws Exception {

		try {
			if (part.isMimeType("multipart/mixed")) {
				attachflag = true;
			}
		} catch (Exception e) {
			attachflag = false;
		}

		return attachflag;
	}

	/**
	 * Multipart children with an attachment or inline disposition and a file name are decoded,
	 * cleaned, written to disk and recorded. Children without such a disposition are searched
	 * again only when they are themselves multipart. A non-multipart part is saved when it has a
	 * non-empty file name.
	 */
	public void saveAttachMent(Part part, boolean isStop) throws Exception {
		if (attachment == null) {
			attachment = new ArrayList<AttachEntity>();
		}
		try {
			String fileName = "";
			if (part.isMimeType("multipart/*")) {
				Multipart mp = (Multipart) part.getContent();
				for (int i = 0; i < mp.getCount(); i++) {
					BodyPart mpart = mp.getBodyPart(i);
					String disposition = mpart.getDisposition();
					if ((disposition != null)
							&& ((disposition.equals(Part.ATTACHMENT)) || (disposition
									.equals(Part.INLINE)))) {
						fileName = mpart.getFileName();
						if (fileName != null) {
							AttachEntity attach = new AttachEntity();

							// 解析编码的附件名

							if (fileName.contains("?=")
									&& fileName.contains("?B?")) {
								fileName = fileName.replace("\r", "");
								fileName = fileName.replace("\n", "");
								fileName = fileName.replace(" ", "");
								fileName = decodeAttachName(fileName);
							} else {
								fileName = MimeUtility.decodeText(fileName);
							}
							attach.setName(fileName);
							fileName = getFileName(fileName);
							String filePath = saveFile(fileName,
									mpart.getInputStream(), 1, isStop);
							File fileTmp = new File(filePath);
							// Opening the saved path throws FileNotFoundException when the file is
							// gone, for example after saveFile deleted it because isStop was true.
							new FileInputStream(fileTmp);
							attach.setLocalPath(filePath);
							// getSize is the size the part reports, which JavaMail gives as -1
							// when unknown.
							attach.setSize(mpart.getSize());
							attachment.add(attach);
						}
					} else if (mpart.isMimeType("multipart/*")) {
						saveAttachMent(mpart, isStop);
					}
				}
			} else {
				fileName = part.getFileName();

				if ((fileName != null) && !fileName.equals("")) {
					AttachEntity attach = new AttachEntity();
					// 解析编码的附件名
					if (fileName.contains("?=") && fileName.contains("?B?")) {
						fileName = fileName.replace("\r", "");
						fileName = fileName.replace("\n", "");
						fileName = fileName.replace(" ", "");
						fileName = decodeAttachName(fileName);
					} else {
						fileName = MimeUtility.decodeText(fileName);
					}
					attach.setName(fileName);
					fileName = getFileName(fileName);
					String filePath = saveFile(fileName, part.getInputStream(),
							1, isStop);
					File fileTmp = new File(filePath);
					new FileInputStream(fileTmp);
					attach.setLocalPath(filePath);
					attach.setSize(part.getSize());
					attachment.add(attach);
				}
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}

	}

	public void setAttachPath(String attachpath) {
		this.saveAttachPath = attachpath;
	}

	public void setDateFormat(String format) throws Exception {
		this.dateformat = format;
	}

	public String getAttachPath() {
		return this.saveAttachPath;
	}

	// 生成本地文件，
	private String saveFile(String fileName, InputStream in, int size,
			boolean isStop) throws Exception {
		// The name-collision counter below is a local variable that hides this field.
		String path = defaultPath;
		count = 0;
		File f = new File(path);
		if (!f.exists()) {
			f.mkdirs();
		}
		String filePath = path + "/" + fileName;
		File storefile = new File(filePath);

		// 同名文件不覆盖，命名为*_filename
		int count = 0;
		// Existing files are never overwritten: if "a.txt" exists, "0_a.txt", "1_a.txt" and so on
		// are tried in turn.
		while (storefile.exists()) {
			String filePathTmp = path + "/" + count + "_" + fileName;
			storefile = new File(filePathTmp);
			count++;
		}

		filePath = storefile.getAbsolutePath();

		BufferedOutputStream out = null;
		BufferedInputStream inOpen = null;
		try {
			out = new BufferedOutputStream(new FileOutputStream(storefile), 2048);
			inOpen = new BufferedInputStream(in, 2048);
			byte[] c = new byte[1024 * 4];
			int readCount = 0;
			// The read happens before isStop is tested, so with isStop true one chunk is read,
			// nothing is written, and the file is deleted below while its path is still returned.
			while ((readCount = inOpen.read(c)) != -1 && !isStop) {
				count += readCount;
				out.write(c, 0, readCount);
				out.flush();
			}
			if (isStop) {
				storefile.delete();
			}

		} catch (Exception e) {
			// Any failure while copying is rethrown as a plain Exception with a fixed message;
			// both streams are closed either way, which also closes the caller's input stream.
			throw new Exception("file save error!");
		} finally {
			if (out != null) {
				out.close();
			}
			if (inOpen != null) {
				inOpen.close();
			}
		}

		return filePath;
	}

	/**
	 * Reads with the platform default charset and ends every line with "\n", so CRLF becomes LF. A
	 * read error is swallowed and the text read so far is returned.
	 */
	public String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
		} finally {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
		return sb.toString();
	}

	// 对本地行内图片，换成本地url，供界面显示
	private String getLocalURL(String[] contentIds, String bodyStr,
			String pathDir) {
		String result = bodyStr;
		if (contentIds != null && contentIds.length > 0) {
			String contentId = contentIds[0].replaceAll("<", "");
			contentId = contentId.replaceAll(">", "");
			String cidKey = "cid:" + contentId;
			String localUrl = "file:///" + pathDir;

			result = bodyStr.replace(cidKey, localUrl);
		}
		return result;
	}

	public boolean isAttachflag() {
		return attachflag;
	}

	public MimeMessage getMimeMessage() {
		return mimeMessage;
	}

	/**
	 * 过滤文件名的特殊字符
	 * 
	 * @param name
	 * @return
	 */
	public static String filenameFilter(String name) {
		return name == null ? null : FilePattern.matcher(name).replaceAll("");
	}

	/**
	 * 获取产生的随机文件名
	 * 
	 * @param fileName
	 * @return
	 */
	public static String getRandomFileName(String fileName) {

		// The extension is the text after the last dot, cleaned by filenameFilter; with no dot
		// there is no extension.
		int index = fileName.lastIndexOf(".");
		String prefix = "";
		if (index == -1) {
			prefix = "";
		} else {
			prefix = filenameFilter(fileName.substring(index + 1));
		}

		Date currentTime = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		String dateString = formatter.format(currentTime);
		Random random = new Random(System.currentTimeMillis());
		// nextInt() % 100 ranges from -99 to 99, so the appended number can have a minus sign,
		// such as a timestamp followed by "-37".
		int randomValue = random.nextInt() % 100;

		if ((prefix != null) && (!prefix.equals(""))) {
			return dateString + randomValue + "." + prefix;

		} else {
			return dateString + randomValue;
		}

	}

	/**
	 * 获取文件名，不包含扩展名
	 * 
	 * @param filename
	 * @return
	 */
	public static String getFileNameNoEx(String filename) {
		// Cuts at the last dot, so "a.b.txt" gives "a.b"; null, empty or dotless names come back
		// unchanged.
		if ((filename != null) && (filename.length() > 0)) {
			int dot = filename.lastIndexOf('.');
			if ((dot > -1) && (dot < (filename.length()))) {
				return filename.substring(0, dot);
			}
		}
		return filename;
	}

	/**
	 * 生成本地文件名，过滤非文件名有效字符
	 * 
	 * @param fileName
	 * @return
	 */
	public static String getFileName(String fileName) {
		// Cleans the base name and extension separately, so "re:port.pdf" becomes "report.pdf";
		// when the cleaned base is empty, a timestamp name from getRandomFileName is used instead.
		if (fileName != null && !fileName.equals("")) {
			String strPre = getFileNameNoEx(fileName);
			int index = fileName.lastIndexOf(".");
			String strExt = "";
			if (index == -1) {
				strExt = "";
			} else {
				strExt = fileName.substring(index + 1);
			}

			// 过滤非文件名有效字符
			strPre = filenameFilter(strPre);
			strExt = filenameFilter(strExt);
			if (strPre.equals("")) {
				return getRandomFileName(fileName) + "." + strExt;
			} else {
				return strPre + "." + strExt;
			}
		} else {
			return getRandomFileName(fileName);
		}
	}

	private String getBody(boolean isImap, Part part, boolean isChangeText)
			throws InterruptedException, Exception {
		// The sleeps at entry and exit let an interrupted thread stop a long walk with
		// InterruptedException.
		Thread.sleep(1);
		StringBuffer sb = new StringBuffer("");
		try {
			if (part.isMimeType("text/plain")) {
				String strContent = part.getContent().toString();
				bodySummaryText.append(strContent);
				// Only the HTML output is converted; the summary keeps the raw plain text.
				if (isChangeText) {
					strContent = convertToHtml(strContent);
				}
				sb.append(strContent);
			} else if (part.isMimeType("text/html")) {
				String strContent = part.getContent().toString();
				bodySummaryText.append(Jsoup.parse(strContent).text());
				sb.append(strContent);
			} else if (part.isMimeType("multipart/*")) {

				if (part.isMimeType("multipart/alternative")) {
					Multipart mp = (Multipart) part.getContent();

					int index = 0;
					// With two or more alternatives the one at index 1 is rendered, otherwise
					// index 0.
					if (mp.getCount() > 1) {
						index = 1;
					}

					sb.append(getBody(isImap, mp.getBodyPart(index),
							isChangeText));
				}
				// 对multipart/related类进行处理，里面包含附件及行内图片
				else if (part.isMimeType("multipart/related")) {
					Multipart mp = (Multipart) part.getContent();

					int count = mp.getCount();

					int index = 0;
					// The first part whose content type contains "text" or "html" is the body; if
					// none does, part 0 is used.
					for (int k = 0; k < count; k++) {
						String type = mp.getBodyPart(k).getContentType();
						if (type.contains("text") || type.contains("html")) {
							index = k;
							break;
						}
					}

					// 先拼接正文，同时修改正文内行内图片的路径
					Part tmp = mp.getBodyPart(index);

					String bodyStr = getBody(isImap, tmp, isChangeText);
					// 进行附件的生成，对行内图片，修改路径
					for (int k = 0; k < count; k++) {
						// A single-part related block has nothing besides its body to save.
						if (count <= 1) {
							break;
						}
						Part att = mp.getBodyPart(k);
						if (k != index) {
							// 如果附件名不为空，则说明是普通附件，否则用当前时间与后缀名组合的方式命名
							String attname = att.getFileName();
							String fileName;
							if (attname != null) {
								fileName = getFileName(MimeUtility
										.decodeText(attname));
							} else {
								// Unnamed parts are named from their subtype, so "image/png" gives
								// a timestamp name followed by ".png".
								String type = att.getContentType();
								int slash = type.indexOf("/");
								fileName = "." + filenameFilter(type.substring(slash + 1));
								String prefix = getFileName("");
								fileName = prefix + fileName;
							}

							// These saved files are used only for rewriting cid links and are not
							// added to the attachment list.
							String pathDir = saveFile(fileName,
									att.getInputStream(), att.getSize(), false);
							// 替换行内图片路径
							bodyStr = getLocalURL(
									att.getHeader("Content-ID"),
									bodyStr, pathDir);
						}
					}
					sb.append(bodyStr);
					return sb.toString();
				} else if (part.isMimeType("multipart/mixed")) {
					MimeMultipart mp = (MimeMultipart) part.getContent();

					// For POP3 only the first part is rendered, and an already filled bodytext is
					// reused instead of parsing again.
					if (!isImap) {
						BodyPart mpart = mp.getBodyPart(0);
						if (bodytext != null) {
							sb.append(bodytext);
						}
						if (bodytext == null) {
							String strValue = getBody(isImap, mpart,
									isChangeText);
							sb.append(strValue);
						}
					} else {

						// For IMAP, parts marked attachment or inline are only recorded by name
						// and size with no local path; parts without a disposition are rendered as
						// body and joined. This relies on getMailTextContent having created the
						// attachment list.
						for (int i = 0; i < mp.getCount(); i++) {
							BodyPart mpart = mp.getBodyPart(i);
							String disposition = mpart.getDisposition();
							if ((disposition != null)
									&& ((disposition.equals(Part.ATTACHMENT)) || (disposition
											.equals(Part.INLINE)))) {
								attachflag = true;
								String fileName = mpart.getFileName();
								if (fileName != null
										&& !"".equals(fileName.trim())) {
									if (fileName.contains("?=")
											&& fileName.contains("?B?")) {
										fileName = fileName.replace("\r", "");
										fileName = fileName.replace("\n", "");
										fileName = fileName.replace(" ", "");
										fileName = decodeAttachName(fileName);
									} else {
										fileName = MimeUtility
												.decodeText(fileName);
									}
									AttachEntity att = new AttachEntity();
									att.setName(fileName);
									att.setSize(mpart.getSize());
									attachment.add(att);
								}
							} else if (disposition == null) {
								String strValue = getBody(isImap, mpart,
										isChangeText);
								sb.append(strValue);
							}
						}

					}
				} else {

					Object content = part.getContent();

					if (content instanceof Multipart) {
						Multipart mp = (Multipart) content;
						for (int i = 0; i < mp.getCount(); i++) {
							BodyPart mpart = mp.getBodyPart(i);
							String strValue = getBody(isImap, mpart,
									isChangeText);
							sb.append(strValue);
						}
					} else {
						part = (Part) content;
						getBody(isImap, part, isChangeText);
					}
				}
			} else {
				// A non-text leaf counts as an attachment; it is recorded only when it has a
				// non-blank file name.
				attachflag = true;
				String fileName = part.getFileName();
				if (fileName != null && !"".equals(fileName.trim())) {
					if (fileName.contains("?=") && fileName.contains("?B?")) {
						fileName = fileName.replace("\r", "");
						fileName = fileName.replace("\n", "");
						fileName = fileName.replace(" ", "");
						fileName = decodeAttachName(fileName);
					} else {
						fileName = MimeUtility.decodeText(fileName);
					}
					AttachEntity att = new AttachEntity();
					att.setName(fileName);
					att.setSize(part.getSize());
					attachment.add(att);
				}
			}
		} catch (OutOfMemoryError e) {
			System.gc();
			return "";
		}
		Thread.sleep(1);
		return sb.toString();
	}

	/**
	 * 获取正文内容和附件
	 * 
	 * @throws InterruptedException
	 */
	public void getMailTextContent(MimeMessage part, boolean isImap,
			boolean isChangeText) throws InterruptedException {
		// The attachment list is replaced on every call, but the summary buffer keeps text from
		// earlier calls. Exceptions other than interruption are swallowed, leaving bodytext as it
		// was before.
		attachment = new ArrayList<AttachEntity>();
		try {
			bodytext = getBody(isImap, part, isChangeText);
		} catch (InterruptedException e) {
			// 线程被打断时向上抛出
			throw e;
		} catch (Exception e) {
		}
	}

	public void getMailTopMessage(MimeMessage mm) throws InterruptedException {

		// Works only on POP3 messages; top(300) fetches the headers and the first 300 body lines,
		// which are parsed into a part used only for the summary.
		POP3Message message = (POP3Message) mm;
		try {
			InputStream input = message.top(300);
			MimeBodyPart body = new MimeBodyPart(input);
			getMailTextSummary(body);
		} catch (InterruptedException e) {
			// 线程被打断时向上抛出
			throw e;
		} catch (Exception e) {
		}

	}

	/**
	 * 获取邮件文本概要
	 * 
	 * @throws InterruptedException
	 */
	public void getMailTextSummary(Part part) throws InterruptedException {
		Thread.sleep(1);
		try {
			boolean conname = false;
			// A content type containing "name" marks a text part as a named file, so its text is
			// kept out of the summary.
			int nameindex = part.getContentType().indexOf("name");
			if (nameindex != -1) {
				conname = true;
			}
			if ((!part.isMimeType("text/plain") && !part.isMimeType("text/html"))
					|| conname) {
				// An attached message is searched through its own content.
				if (part.isMimeType("message/rfc822")) {
					getMailTextSummary((Part) part.getContent());
				} else if (part.isMimeType("multipart/*")) {
					Multipart multipart = (Multipart) part.getContent();

					if (part.isMimeType("multipart/alternative")) {
						// Uses the first alternative, whereas getBody renders the second.
						getMailTextSummary(multipart.getBodyPart(0));
					} else {
						for (int i = 0; i < multipart.getCount(); i++) {
							getMailTextSummary(multipart.getBodyPart(i));
						}
					}
				} else {
					Object content = part.getContent();
					if (content instanceof Multipart) {
						Multipart multipart = (Multipart) content;
						for (int i = 0; i < multipart.getCount(); i++) {
							getMailTextSummary(multipart.getBodyPart(i));
						}
					}
				}
			} else if (part.isMimeType("text/html")) {
				bodySummaryText.append(Jsoup.parse(
						part.getContent().toString()).text());
			} else {
				String strContent = part.getContent().toString();
				bodySummaryText.append(strContent);
			}
		} catch (InterruptedException e) {
			// 线程被打断时向上抛出
			throw e;
		} catch (Exception e) {
		}
		Thread.sleep(1);
	}

	public List<AttachEntity> getAttachment() {
		return attachment;
	}

	/**
	 * 进行多次解码，主要供附件名的解码使用
	 * 
	 * @param name
	 * @return
	 */
	private String decodeAttachName(String name) {
		int end = 0;
		StringBuilder sb = new StringBuilder();
		while (!"".equals(name) && end != -1) {
			int begin = name.indexOf("=?");
			end = name.indexOf("?=");
			if (begin != -1 && end != -1) {
				String encoded = name.substring(begin, end + 2);
				name = name.substring(end + 2);
				try {
					sb.append(MimeUtility.decodeText(encoded));
				} catch (UnsupportedEncodingException e) {
				}
			} else {
				break;
			}
		}
		return sb.toString();
	}

	private String replaceBodySummary(String summary) {
		if (summary != null) {
			// CRLF is replaced before lone CR and LF so that each line break becomes one space;
			// double spaces are merged in a single pass, so four spaces become two.
			summary = summary.replace("\r\n", " ");
			summary = summary.replace("\r", " ");
			summary = summary.replace("\n", " ");
			summary = summary.replace("  ", " ");
		}
		return summary;
	}

	private String convertToHtml(String bodyText) {
		if (bodyText != null) {
			// Text containing "<html", "<table" or "<div" in any case is treated as HTML and
			// returned unchanged.
			String bodyLowText = bodyText.toLowerCase();
			// 如果邮件内容是html，不做处理
			if (bodyLowText.indexOf("<html") == -1
					&& bodyLowText.indexOf("<table") == -1
					&& bodyLowText.indexOf("<div") == -1) {
				// CRLF is replaced first so that a Windows line break yields one <br> rather than
				// a leftover CR; every space becomes &nbsp; to keep the plain-text spacing.
				bodyText = bodyText.replace("\r\n", "<br>");
				bodyText = bodyText.replace("\n", "<br>");
				bodyText = bodyText.replace(" ", "&nbsp;");
			}
		}
		return bodyText;
	}
}
