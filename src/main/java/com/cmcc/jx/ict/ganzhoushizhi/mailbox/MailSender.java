package com.cmcc.jx.ict.ganzhoushizhi.mailbox;

import com.cmcc.jx.ict.ganzhoushizhi.ContactApplication;
import com.cmcc.jx.ict.ganzhoushizhi.ContactConfig;
import com.cmcc.jx.ict.ganzhoushizhi.mailbox.bean.SenderMessage;
import com.cmcc.jx.ict.ganzhoushizhi.util.FileUtility;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * This class is responsible for sending e-mail over SMTP and storing a copy
 * in the sent folder over IMAP.
 * 
 * 
 */
public class MailSender {

	/**
	 * Send mail as plain text or as html with attachments and inline pictures
	 * 
	 * @param mail
	 *            , the content of mail you want to send out.
	 * @return true if successfully send out or false not.
	 * @throws UnsupportedEncodingException
	 */
	public boolean sendTextMail(SenderMessage mail)
			throws UnsupportedEncodingException {
		mailAuthenticator authenticator = null;
		Properties props = mail.getProperties();

		if (mail.isValidate()) {
			// if the current smtp server need authentication,create an instance
			// of mailAuthenticator to validate
			authenticator = new mailAuthenticator(mail.getUserName(),
					mail.getPassword());
		}
		Session sendMailSession = Session.getInstance(props,
				authenticator);
		boolean sent = false;
		Store store = null;
		try {
			Message mailMessage = new MimeMessage(sendMailSession);
			Address from = new InternetAddress(mail.getFrom());
			mailMessage.setFrom(from);

			// tos stays null when getTo() returns null, so no TO recipients are set.
			Address[] tos = null;
			String[] receivers = mail.getTo();
			if (receivers != null) {
				tos = new InternetAddress[receivers.length];
				for (int i = 0; i < receivers.length; i++) {
					tos[i] = new InternetAddress(receivers[i]);
				}
			}

			String[] copies = mail.getCc();
			if (copies != null) {
				Address[] ccs = new InternetAddress[copies.length];
				for (int i = 0; i < copies.length; i++) {
					ccs[i] = new InternetAddress(copies[i]);
				}
				mailMessage.setRecipients(Message.RecipientType.CC, ccs);
			}

			mailMessage.setRecipients(Message.RecipientType.TO, tos);
			mailMessage.setSubject(mail.getSubject());
			mailMessage.setSentDate(new Date());

			if (mail.isTextType()) {
				mailMessage.setText(mail.getContent());
			} else {
				Multipart multipart;
				// With attachments the multipart keeps its default "mixed" subtype. Without
				// attachments it is "alternative" and holds only the body part.
				if (mail.getAttachFileNames() != null
						&& mail.getAttachFileNames().length > 0) {
					multipart = new MimeMultipart();

					for (String filePath : mail.getAttachFileNames()) {
						MimeBodyPart attachBodyPart = new MimeBodyPart();
						DataSource source = new FileDataSource(filePath);
						attachBodyPart.setDataHandler(new DataHandler(source));
						attachBodyPart.setFileName(MimeUtility
								.encodeText(FileUtility.getFileName(filePath)));

						multipart.addBodyPart(attachBodyPart);
					}

				} else {
					multipart = new MimeMultipart("alternative");
				}

				String htmlBody = mail.getContent();

				// create a bodypart stores the text
				BodyPart bodyText = new MimeBodyPart();
				// a collection of bodypart
				MimeMultipart relatedMultipart = new MimeMultipart();

				Document doc = Jsoup.parse(htmlBody);
				Elements imgs = doc.select("img");

				for (int i = 0; i < imgs.size(); i++) {
					Element img = imgs.get(i);
					MimeBodyPart picBodyPart = new MimeBodyPart();

					String src = img.attr("src");
					// Any src starting with "file:" is embedded. For example, image 0 with
					// "file:/sdcard/a.png" becomes "cid:pic0" and is read from "/sdcard/a.png".
					if (src.startsWith("file:")) {
						String cidSrc = "cid:pic" + i;
						// This replaces every occurrence of this src string in the HTML, not only
						// this tag.
						htmlBody = htmlBody.replace(src, cidSrc);

						src = src.replace("file:", "");
						FileDataSource fileDataSource = new FileDataSource(
								new File(src));

						DataHandler picDataHandler = new DataHandler(
								fileDataSource);
						picBodyPart.setDataHandler(picDataHandler);
						picBodyPart.setContentID("pic" + i);
						relatedMultipart.addBodyPart(picBodyPart);
					}
				}

				BodyPart messageBodyPart = new MimeBodyPart();
				// With no inline pictures the HTML is the body on its own. Otherwise the HTML is
				// appended after the picture parts inside a related multipart.
				if (relatedMultipart.getCount() == 0) {
					messageBodyPart.setContent(htmlBody,
							"text/html; charset=utf-8");
				} else {
					// put the html text next to the inline pictures
					bodyText.setContent(htmlBody, "text/html; charset=utf-8");
					relatedMultipart.addBodyPart(bodyText);

					// mark as related and use it as the message body part
					relatedMultipart.setSubType("related");
					messageBodyPart.setContent(relatedMultipart);
				}

				// Index 0 puts the body ahead of any attachment parts.
				multipart.addBodyPart(messageBodyPart, 0);
				mailMessage.setContent(multipart);
			}
			// A copy is stored only after a successful send. If the send throws, nothing is stored
			// and false is returned; if only storing the copy fails, true is still returned.
			Transport.send(mailMessage);
			sent = true;

			// to store a copy of the send mail
			Session session = ContactApplication.getSession();
			if (session == null) {
				mailAuthenticator contactAuthenticator = new mailAuthenticator(
						ContactConfig.User.getEmail(), ContactConfig.User
								.getEmailPassword());
				String host = "imap."
						+ ContactConfig.User.getEmail().substring(
								ContactConfig.User.getEmail().indexOf("@") + 1);

				Properties imapProps = new Properties();
				imapProps.setProperty("mail.store.protocol", "imap");
				// Makes JavaMail find part boundaries from the content instead of trusting the
				// boundary parameter in Content-Type.
				imapProps.setProperty(
						"mail.mime.multipart.ignoreexistingboundaryparameter",
						"true");
				imapProps.setProperty("mail.imap.host", host);
				imapProps.setProperty("mail.imap.starttls.enable", "true");

				session = Session.getInstance(imapProps, contactAuthenticator);
				ContactApplication.setSession(session);
			}

			store = session.getStore("imap");

			if (!store.isConnected()) {
				store.connect("imap."
						+ ContactConfig.User.getEmail().substring(
								ContactConfig.User.getEmail().indexOf("@") + 1),
						ContactConfig.User.getEmail(),
						ContactConfig.User.getEmailPassword());
			}
			Folder folder = store.getFolder("已发送");
			if (!folder.exists())
				folder.create(Folder.HOLDS_MESSAGES);
			folder.open(Folder.READ_WRITE);
			// A failed append is only logged. The method still returns true because the mail was
			// already sent.
			try {
				folder.appendMessages(new Message[] { mailMessage });
				mailMessage.setFlag(Flags.Flag.RECENT, true);
			} catch (final Exception ignore) {
				System.out.println("error processing message "
						+ ignore.getMessage());
			} finally {
				// false: the folder is closed without expunging.
				folder.close(false);
			}
			return true;
		} catch (MessagingException e) {
			e.printStackTrace();
		} finally {
			closeStore(store);
		}
		return sent;
	}

	/**
	 * Closes a store, which also closes the folders opened from it; a failure to close is only
	 * printed.
	 */
	static void closeStore(Store store) {
		if (store != null) {
			try {
				store.close();
			} catch (MessagingException e) {
				e.printStackTrace();
			}
		}
	}

}
