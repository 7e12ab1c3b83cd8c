package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

/**
 * The company server's calls for plug-ins, the app centre (appkind, app lists and details,
 * /ictCloud/uploads files), EMIS (login.action, categories, getViewList, getViewDetail, smallPic,
 * files) and the user's personal information (GetPersonInfo, UpdatePersonInfo). Seeded from
 * data.json: plugins, appKinds, apps, emisCategories, emisDocs, personInfo, storeFiles
 * (path → text, "base64:" + bytes, or "file:" + a file that the build makes under its directory,
 * the plug-in APKs from stubs/server/plugins).
 */
class AppStoreApi implements Api {

    private final CompanyServer server;

    AppStoreApi(CompanyServer server) {
        this.server = server;
    }

    @Override
    public Object answer(String path, Map<String, String> q) {
        synchronized (server) {
            JsonObject data = server.data;
            switch (path) {
                case "User?method=getPlugin": {
                    // The plug-ins of the companies that hold this number.
                    JsonArray mine = new JsonArray();
                    for (JsonElement employee : server.employeeList(q.get("mobile_no"))) {
                        for (JsonElement plugin : data.getAsJsonArray("plugins")) {
                            if (plugin.getAsJsonObject().get("company_id").equals(employee.getAsJsonObject().get("company_id"))) {
                                mine.add(plugin);
                            }
                        }
                    }
                    return mine;
                }
                case "User?method=GetPersonInfo": {
                    JsonObject info = personInfo(q.get("phoneNo")).deepCopy();
                    info.addProperty("resultCode", "00");
                    return info;
                }
                case "User?method=UpdatePersonInfo": {
                    JsonObject info = personInfo(q.get("phoneNo"));
                    for (String key : new String[] {"memberAge", "isMale", "birthday", "marryState", "interest"}) {
                        info.addProperty(key, q.getOrDefault(key, ""));
                    }
                    return code("resultCode", "00");
                }
                case "User?method=getCategory":
                    return data.get("emisCategories");
                case "/gzsns/appkind/list.action": {
                    JsonObject o = code("resultCode", "00");
                    o.add("kindList", data.get("appKinds"));
                    JsonArray a = new JsonArray();
                    a.add(o);
                    return a;
                }
                case "/gzsns/app/list.action": {
                    JsonArray rows = new JsonArray();
                    int page = Integer.parseInt(q.get("page")), rp = Integer.parseInt(q.get("rp")), i = 0;
                    for (JsonElement app : data.getAsJsonArray("apps")) {
                        if (app.getAsJsonObject().get("kind_id").getAsString().equals(q.get("kindId"))
                                && i++ / rp == page - 1) {
                            rows.add(app);
                        }
                    }
                    JsonObject o = new JsonObject();
                    o.add("rows", rows);
                    return o;
                }
                case "/gzsns/app/query.action": {
                    JsonObject o = code("resultCode", "01");
                    for (JsonElement app : data.getAsJsonArray("apps")) {
                        if (app.getAsJsonObject().get("id").getAsString().equals(q.get("appId"))) {
                            o = code("resultCode", "00");
                            o.add("app", app);
                        }
                    }
                    return o;
                }
                case "/gzsns/login.action": {
                    for (JsonElement c : data.getAsJsonArray("companies")) {
                        for (JsonElement e : c.getAsJsonObject().getAsJsonArray("employees")) {
                            JsonObject employee = e.getAsJsonObject();
                            if (employee.get("mobile_no").getAsString().equals(q.get("username"))
                                    && employee.get("password").getAsString().equals(q.get("password"))
                                    && !q.get("password").isEmpty()) {
                                String token = UUID.randomUUID().toString();
                                tokens().addProperty(token, q.get("username"));
                                JsonObject o = CompanyServer.result("0", "登录成功");
                                o.addProperty("result_data", token);
                                return o;
                            }
                        }
                    }
                    return CompanyServer.result("1", "用户名或密码错误");
                }
                case "/gzsns/getViewList.action": {
                    if (!signedIn(q)) {
                        return CompanyServer.result("2", "请先登录");
                    }
                    JsonArray list = new JsonArray();
                    int start = Integer.parseInt(q.get("start")), count = Integer.parseInt(q.get("count")), i = 0;
                    for (JsonElement d : data.getAsJsonArray("emisDocs")) {
                        JsonObject doc = d.getAsJsonObject();
                        if (doc.get("viewKind").getAsString().equals(q.get("viewKind")) && ++i >= start && i < start + count) {
                            JsonObject item = doc.deepCopy();
                            item.remove("detail");
                            list.add(item);
                        }
                    }
                    JsonObject o = CompanyServer.result("0", "成功");
                    o.add("result_data", list);
                    return o;
                }
                case "/gzsns/getViewDetail.action": {
                    if (!signedIn(q)) {
                        return CompanyServer.result("2", "请先登录");
                    }
                    for (JsonElement d : data.getAsJsonArray("emisDocs")) {
                        JsonObject doc = d.getAsJsonObject();
                        if (doc.get("unid").getAsString().equals(q.get("unid"))) {
                            JsonObject detail = doc.getAsJsonObject("detail").deepCopy();
                            detail.addProperty("Subject", doc.get("subject").getAsString());
                            detail.addProperty("unid", q.get("unid"));
                            JsonObject o = CompanyServer.result("0", "成功");
                            o.add("result_data", detail);
                            return o;
                        }
                    }
                    return CompanyServer.result("1", "文档不存在");
                }
                case "/gzsns/smallPic.action":
                    return signedIn(q) ? file(q.get("smallPic")) : null;
                default:
                    return file(path.replaceFirst("^/(ictCloud/uploads|gzsns)/+", ""));
            }
        }
    }

    /** A stored file's bytes, counting an app's download; null if none is stored at that path. */
    private byte[] file(String name) {
        JsonElement file = server.data.getAsJsonObject("storeFiles").get(name);
        if (file == null) {
            return null;
        }
        for (JsonElement app : server.data.getAsJsonArray("apps")) {
            JsonObject o = app.getAsJsonObject();
            if (o.get("file_url").getAsString().equals(name)) {
                o.addProperty("download_num", o.get("download_num").getAsInt() + 1);
            }
        }
        String text = file.getAsString();
        if (text.startsWith("file:")) {
            try {
                return Files.readAllBytes(Paths.get(System.getProperty("build.dir", "target"), text.substring(5)));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return text.startsWith("base64:") ? Base64.getDecoder().decode(text.substring(7)) : text.getBytes(StandardCharsets.UTF_8);
    }

    private JsonObject personInfo(String phone) {
        JsonObject all = server.data.getAsJsonObject("personInfo");
        if (!all.has(phone)) {
            all.add(phone, new JsonObject());
        }
        return all.getAsJsonObject(phone);
    }

    /** EMIS tokens handed out by login.action, token → user; cleared with the state. */
    private JsonObject tokens() {
        if (!server.data.has("emisTokens")) {
            server.data.add("emisTokens", new JsonObject());
        }
        return server.data.getAsJsonObject("emisTokens");
    }

    /** Whether ltpaToken is Base64 of a token that login.action gave. */
    private boolean signedIn(Map<String, String> q) {
        try {
            return tokens().has(new String(Base64.getMimeDecoder().decode(q.getOrDefault("ltpaToken", "")), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static JsonObject code(String key, String value) {
        JsonObject o = new JsonObject();
        o.addProperty(key, value);
        return o;
    }
}
