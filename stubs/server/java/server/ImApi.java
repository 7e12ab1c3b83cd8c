/*
 * Answers the IM SDK paths by matching how they end, and returns null for the rest. The params
 * call first runs provision. Provision starts prosody when nothing accepts a connection on the
 * configured host and port within half a second, and polls up to 100 times, 100 ms apart, for it
 * to come up. It then registers each employee's node, mobile_no and app key in lower case, only
 * once per JVM, because the accounts set skips repeats. Forgot-password only checks prosody's
 * account file names for the app key and the user, and sends nothing. Uploads keep the first file
 * part's bytes in server.files under a numbered /pafs/files path.
 */
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The company server's calls for the IM SDK: the adapter's port and server config (naming the XMPP
 * server, prosody on loopback, which it starts when it isn't running and where it provisions each
 * employee's IM account for the asking app key), /pafs uploads, forgot password on
 * /plugins/openservice/userv2.
 */
class ImApi implements Api {

    private final CompanyServer server;
    /** IM accounts provisioned on prosody by this JVM: node@domain. */
    private final Set<String> accounts = ConcurrentHashMap.newKeySet();
    private int uploads;

    ImApi(CompanyServer server) {
        this.server = server;
    }

    @Override
    public Object answer(String path, Map<String, String> query) {
        if (path.endsWith("/imadapter/client/params")) {
            provision(query.getOrDefault("appkey", ""));
            JsonObject config = new JsonObject();
            for (String key : new String[] {"mrs", "port", "domain", "pafs", "hms"}) {
                config.add(key, im().get(key));
            }
            return config;
        }
        if (path.endsWith("/imadapter/client/ofport")) {
            JsonObject port = new JsonObject();
            port.add("port", im().get("port"));
            return port;
        }
        if (path.endsWith("/plugins/openservice/userv2") && "getPassword".equals(query.get("action"))) {
            // The password goes by SMS to the account's phone; here only whether there is one to send,
            // among the XMPP server's accounts (those registered through the SDK too).
            String suffix = node("_" + query.getOrDefault("appkey", "")) + ".dat";
            String[] held = new File(dataPath(), node(im().get("domain").getAsString()) + "/accounts").list();
            JsonObject answer = new JsonObject();
            answer.addProperty("msg", "fail");
            if (query.getOrDefault("username", "").isEmpty()) {
                answer.addProperty("errcode", "20001");
            } else if (held == null || Arrays.stream(held).noneMatch(a -> a.endsWith(suffix))) {
                answer.addProperty("errcode", "10004");
            } else if (!Arrays.asList(held).contains(node(query.get("username")) + suffix)) {
                answer.addProperty("errcode", "20008");
            } else {
                answer.addProperty("msg", "success");
            }
            return answer;
        }
        if (path.startsWith("/pafs/rest/uploadservices/") && query.containsKey("multipart")) {
            return upload(query.get("multipart"));
        }
        return null;
    }

    private JsonObject im() {
        return server.data.getAsJsonObject("im");
    }

    /** Starts prosody if nothing answers on its port, then registers every employee's IM account. */
    private synchronized void provision(String appKey) {
        String host = im().get("mrs").getAsString();
        int port = im().get("port").getAsInt();
        String config = new File(im().get("prosody").getAsString()).getAbsolutePath();
        try {
            if (!listening(host, port)) {
                new File(dataPath()).mkdirs();
                run("prosody", "--config", config, "-D");
                for (int i = 0; i < 100 && !listening(host, port); i++) {
                    Thread.sleep(100);
                }
            }
            String domain = im().get("domain").getAsString();
            for (JsonElement c : server.data.getAsJsonArray("companies")) {
                for (JsonElement e : c.getAsJsonObject().getAsJsonArray("employees")) {
                    String node = (e.getAsJsonObject().get("mobile_no").getAsString() + "_" + appKey).toLowerCase();
                    if (accounts.add(node + "@" + domain)) {
                        run("prosodyctl", "--config", config, "register", node, domain, im().get("password").getAsString());
                    }
                }
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("prosody: " + e, e);
        }
    }

    /** Prosody's data directory, as its config names it (else prosody's default on Debian). */
    private String dataPath() {
        try {
            Matcher dataPath = Pattern.compile("data_path\\s*=\\s*\"([^\"]+)\"").matcher(new String(
                    Files.readAllBytes(Paths.get(im().get("prosody").getAsString())), StandardCharsets.UTF_8));
            return dataPath.find() ? dataPath.group(1) : "/var/lib/prosody";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A name as prosody's data files spell it: lower case, each other than a letter or digit as %xx. */
    private static String node(String name) {
        StringBuilder file = new StringBuilder();
        for (byte b : name.toLowerCase().getBytes(StandardCharsets.UTF_8)) {
            file.append(Character.isLetterOrDigit(b) ? String.valueOf((char) b) : String.format("%%%02x", b & 0xff));
        }
        return file.toString();
    }

    private static boolean listening(String host, int port) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(host, port), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void run(String... command) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (p.waitFor() != 0) {
            throw new IOException(String.join(" ", command) + " exited " + p.exitValue());
        }
    }

    /** A multipart upload (field "file"): kept among the server's files, answered with its URL. */
    private synchronized JsonObject upload(String form) {
        String boundary = form.substring(0, form.indexOf("\r\n"));
        int head = form.indexOf("\r\n\r\n");
        Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(form.substring(0, head));
        String fileName = name.find() ? new File(name.group(1)).getName() : "file";
        String content = form.substring(head + 4, form.indexOf("\r\n" + boundary, head));
        String path = "/pafs/files/" + (++uploads) + "/" + fileName;
        server.files.put(path, content.getBytes(StandardCharsets.ISO_8859_1));
        JsonObject answer = new JsonObject();
        answer.addProperty("result", "0");
        answer.addProperty("url", "http://" + im().get("pafs").getAsString() + path);
        return answer;
    }
}
