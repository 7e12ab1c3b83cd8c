/*
 * Answers notice and banner calls while holding the lock on the server, reading and changing its
 * shared data. Banners are filtered to companies the caller works for, and notice lists carry a
 * read flag for each user. Only a leader can publish; publishing records the chosen recipients and
 * then pushes the title to them over an XMPP component connection. Other calls mark a notice read,
 * page its read or unread list, and render each notice as a plain HTML page.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The company server's calls for notices and banners: data "banners" (by company) and "notices"
 * (each with its recipients and their read time, "" while unread). A notice's page is
 * gzsns/news/ID.html. A published notice reaches its recipients' IM as a system message, sent from
 * the XMPP component named in data "notice".
 */
class NoticeApi implements Api {

    private static final Pattern PAGE = Pattern.compile(".*/gzsns/news/(\\w+)\\.html");
    private final CompanyServer server;

    NoticeApi(CompanyServer server) {
        this.server = server;
    }

    @Override
    public Object answer(String path, Map<String, String> q) {
        synchronized (server) {
            String mobile = q.getOrDefault("mobile_no", "");
            Matcher page = PAGE.matcher(path);
            if (page.matches()) {
                JsonObject n = notice(page.group(1));
                return n == null ? null : "<html><head><meta charset=\"utf-8\"><title>" + escape(n, "title") + "</title></head><body><h1>"
                        + escape(n, "title") + "</h1><p>" + escape(n, "text") + "</p></body></html>";
            }
            switch (path) {
                case "User?method=getBannerNews": {
                    JsonArray answer = new JsonArray();
                    for (JsonElement b : list("banners")) {
                        if (employee(mobile, b.getAsJsonObject().get("company_id").getAsString()) != null) {
                            answer.add(b);
                        }
                    }
                    return answer;
                }
                case "User?method=getNews": {
                    JsonArray answer = new JsonArray();
                    for (JsonElement e : list("notices")) {
                        JsonObject n = e.getAsJsonObject();
                        JsonObject me = recipient(n, mobile);
                        if (me != null || n.get("operator").getAsString().equals(mobile)) {
                            answer.add(bean(n, me == null || !me.get("readtime").getAsString().isEmpty()));
                        }
                    }
                    return answer;
                }
                case "User?method=addNews":
                    return add(mobile, q);
                case "User?method=toRead": {
                    JsonObject me = notice(q.get("id")) == null ? null : recipient(notice(q.get("id")), mobile);
                    if (me != null && me.get("readtime").getAsString().isEmpty()) {
                        me.addProperty("readtime", now());
                    }
                    return CompanyServer.result(me == null ? "1" : "0", me == null ? "不是该公告的接收人" : "成功");
                }
                case "User?method=getNewsReadList":
                    return readList(q);
                default:
                    return null;
            }
        }
    }

    private JsonObject add(String mobile, Map<String, String> q) {
        JsonObject leader = employee(mobile, q.getOrDefault("company_id", ""));
        if (leader == null || !"1".equals(leader.get("e_type").getAsString())) {
            return CompanyServer.result("1", "您不是该单位的领导，不能发布公告");
        }
        JsonObject n = new JsonObject();
        n.addProperty("id", String.valueOf(list("notices").size() + 1));
        n.addProperty("company_id", q.get("company_id"));
        n.addProperty("title", q.getOrDefault("title", ""));
        n.addProperty("text", q.getOrDefault("content", ""));
        n.addProperty("create_date", now());
        n.addProperty("operator", mobile);
        JsonArray recipients = new JsonArray();
        List<String> chosen = Arrays.asList(q.getOrDefault("chosedDeparts", "").split(","));
        for (JsonElement e : company(q.get("company_id")).getAsJsonArray("employees")) {
            JsonObject employee = e.getAsJsonObject();
            if (chosen.contains(employee.get("id").getAsString())) {
                JsonObject r = new JsonObject();
                r.add("employee_id", employee.get("id"));
                r.add("name", employee.get("name"));
                r.add("department_name", employee.get("department_name"));
                r.add("mobile_no", employee.get("mobile_no"));
                r.addProperty("readtime", "");
                recipients.add(r);
            }
        }
        n.add("recipients", recipients);
        list("notices").add(n);
        tell(recipients, n.get("title").getAsString());
        return CompanyServer.result("0", "发布成功");
    }

    private JsonObject readList(Map<String, String> q) {
        JsonObject n = notice(q.get("news_id"));
        if (n == null) {
            return CompanyServer.result("1", "该公告不存在");
        }
        boolean read = "1".equals(q.get("isRead"));
        int size = Integer.parseInt(q.getOrDefault("page_size", "100"));
        int skip = (Integer.parseInt(q.getOrDefault("page_no", "1")) - 1) * size;
        JsonArray page = new JsonArray();
        for (JsonElement e : n.getAsJsonArray("recipients")) {
            JsonObject r = e.getAsJsonObject();
            if (r.get("readtime").getAsString().isEmpty() != read && skip-- <= 0 && page.size() < size) {
                JsonObject d = r.deepCopy();
                d.remove("mobile_no");
                d.addProperty("isread", read ? "已读" : "未读");
                page.add(d);
            }
        }
        JsonObject answer = CompanyServer.result("0", "成功");
        answer.add("readList", page);
        return answer;
    }

    /** The NewsBean of a notice as one user sees it. */
    private JsonObject bean(JsonObject n, boolean read) {
        JsonObject b = new JsonObject();
        for (String key : new String[] {"id", "title", "create_date", "company_id"}) {
            b.add(key, n.get(key));
        }
        JsonObject operator = employee(n.get("operator").getAsString(), n.get("company_id").getAsString());
        b.add("operator_name", operator == null ? null : operator.get("name"));
        b.add("company_name", company(n.get("company_id").getAsString()).get("company_name"));
        b.addProperty("content", "news/" + n.get("id").getAsString() + ".html");
        b.addProperty("isread", read ? "1" : "0");
        return b;
    }

    /** Sends the recipients a message from the notice component (a JID without a user part). */
    private void tell(JsonArray recipients, String title) {
        JsonObject c = server.data.getAsJsonObject("notice");
        JsonObject im = server.data.getAsJsonObject("im");
        String component = c.get("component").getAsString();
        try (Socket s = new Socket(im.get("mrs").getAsString(), c.get("component_port").getAsInt())) {
            s.setSoTimeout(5000);
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            write(out, "<stream:stream xmlns='jabber:component:accept' xmlns:stream='http://etherx.jabber.org/streams' to='" + component + "'>");
            Matcher id = Pattern.compile("id=['\"]([^'\"]+)").matcher(read(in, "id="));
            id.find();
            byte[] hash = MessageDigest.getInstance("SHA-1").digest((id.group(1) + c.get("secret").getAsString()).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b));
            }
            write(out, "<handshake>" + hex + "</handshake>");
            read(in, "handshake");
            for (JsonElement r : recipients) {
                write(out, "<message from='" + component + "' to='" + r.getAsJsonObject().get("mobile_no").getAsString() + "_"
                        + c.get("appkey").getAsString() + "@" + im.get("domain").getAsString() + "'><body>"
                        + title.replace("&", "&amp;").replace("<", "&lt;") + "</body></message>");
            }
            write(out, "</stream:stream>");
            read(in, "</stream:stream>");
        } catch (IOException | java.security.GeneralSecurityException e) {
            System.err.println("notice: no IM message sent: " + e);
        }
    }

    private static void write(OutputStream out, String xml) throws IOException {
        out.write(xml.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** Reads the stream until it holds the text (or ends), giving what was read. */
    private static String read(InputStream in, String until) throws IOException {
        StringBuilder got = new StringBuilder();
        byte[] buf = new byte[4096];
        int n;
        while (got.indexOf(until) < 0 && (n = in.read(buf)) > 0) {
            got.append(new String(buf, 0, n, StandardCharsets.UTF_8));
        }
        return got.toString();
    }

    private JsonArray list(String key) {
        return server.data.getAsJsonArray(key);
    }

    private JsonObject notice(String id) {
        for (JsonElement e : list("notices")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject recipient(JsonObject n, String mobile) {
        for (JsonElement e : n.getAsJsonArray("recipients")) {
            if (e.getAsJsonObject().get("mobile_no").getAsString().equals(mobile)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject company(String id) {
        JsonObject company = server.company(id);
        if (company == null) {
            company = new JsonObject();
            company.add("employees", new JsonArray());
        }
        return company;
    }

    /** The user's employee entry in the company, or null. */
    private JsonObject employee(String mobile, String companyId) {
        for (JsonElement e : company(companyId).getAsJsonArray("employees")) {
            if (e.getAsJsonObject().get("mobile_no").getAsString().equals(mobile)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
    }

    private static String escape(JsonObject n, String key) {
        return CompanyServer.escapeHtml(n.get(key).getAsString());
    }
}
