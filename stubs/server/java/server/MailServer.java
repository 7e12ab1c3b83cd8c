/*
 * Runs one GreenMail SMTP and IMAP pair per JVM on loopback ports 25 and 143, starting it on first
 * use and keeping it for later calls. reset empties it and creates the mail_users accounts again,
 * with each full address as the login. deliver puts a message straight into a user's INBOX without
 * going through SMTP. It keeps the caller's Message-ID, which jakarta mail's saveChanges would
 * otherwise replace with a new one. Every GreenMail call runs with this class's loader as the
 * context loader, and the previous loader is put back afterwards.
 */
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.icegreen.greenmail.imap.ImapHostManager;
import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.activation.DataHandler;
import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

/**
 * The mail server stand-in: GreenMail's IMAP (143) and SMTP (25) on loopback, one per JVM, outside
 * Robolectric's sandboxes. The run's hosts file (stubs/hosts) makes the code's "imap."/"smtp." +
 * domain names this machine. The accounts are data.json's "mail_users", the login being the
 * full address.
 */
public final class MailServer {

    private static GreenMail mail;

    private MailServer() {
    }

    public static synchronized GreenMail start() {
        if (mail == null) {
            mail = inServerLoader(() -> {
                GreenMail g = new GreenMail(new ServerSetup[] { new ServerSetup(25, "127.0.0.1", "smtp"),
                        new ServerSetup(143, "127.0.0.1", "imap") });
                g.start();
                return g;
            });
        }
        return mail;
    }

    /** Empty mailboxes and the accounts seeded from the company server's state. */
    public static synchronized void reset(CompanyServer server) {
        start();
        inServerLoader(() -> {
            mail.reset();
            return null;
        });
        for (JsonElement e : server.data.getAsJsonArray("mail_users")) {
            JsonObject u = e.getAsJsonObject();
            String email = u.get("email").getAsString();
            mail.setUser(email, email, u.get("password").getAsString());
        }
    }

    /**
     * Runs with this class's loader as the thread's context loader, which jakarta mail searches
     * for its providers and GreenMail's threads inherit: not the sandbox's, whose copies don't fit.
     */
    private static <T> T inServerLoader(Callable<T> run) {
        Thread thread = Thread.currentThread();
        ClassLoader sandbox = thread.getContextClassLoader();
        thread.setContextClassLoader(MailServer.class.getClassLoader());
        try {
            return run.call();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            thread.setContextClassLoader(sandbox);
        }
    }

    /** Puts a mail with the given Message-ID into to's INBOX; attachName null for none. */
    public static void deliver(String to, String from, String subject, String html, String messageId,
            String attachName, byte[] attach) {
        inServerLoader(() -> {
            mail.getUserManager().getUser(to).deliver(message(from, to, subject, html, messageId, attachName, attach));
            return null;
        });
    }

    private static MimeMessage message(String from, String to, String subject, String html, String messageId,
            String attachName, byte[] attach) throws Exception {
        MimeMessage m = new MimeMessage(Session.getInstance(new Properties())) {
            @Override
            protected void updateMessageID() {
                // keeps the given Message-ID
            }
        };
        InternetAddress sender = new InternetAddress(from);
        sender.setPersonal(sender.getPersonal(), "UTF-8");
        m.setFrom(sender);
        m.setRecipients(Message.RecipientType.TO, to);
        m.setSubject(subject, "UTF-8");
        m.setSentDate(new Date());
        m.setHeader("Message-ID", messageId);
        if (attachName == null) {
            m.setContent(html, "text/html; charset=utf-8");
        } else {
            MimeBodyPart body = new MimeBodyPart();
            body.setContent(html, "text/html; charset=utf-8");
            MimeBodyPart file = new MimeBodyPart();
            file.setDataHandler(new DataHandler(new ByteArrayDataSource(attach, "application/octet-stream")));
            file.setFileName(attachName);
            m.setContent(new MimeMultipart(body, file));
        }
        m.saveChanges();
        return m;
    }

    /** The subjects in a folder of an account ("INBOX", "已发送"), oldest first. */
    public static List<String> subjects(String email, String folder) {
        return inServerLoader(() -> subjectsIn(email, folder));
    }

    private static List<String> subjectsIn(String email, String folder) throws Exception {
        ImapHostManager imap = mail.getManagers().getImapHostManager();
        GreenMailUser user = mail.getUserManager().getUser(email);
        MailFolder f = imap.getFolder(user, folder);
        List<String> subjects = new ArrayList<>();
        if (f != null) {
            for (com.icegreen.greenmail.store.StoredMessage s : f.getMessages()) {
                subjects.add(s.getMimeMessage().getSubject());
            }
        }
        return subjects;
    }
}
