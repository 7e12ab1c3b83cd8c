/*
 * Answers the User?method= contact calls from the company JSON that server.company picks by
 * company_id, and returns null for any other path so another Api can answer it. Employee pages are
 * sorted by numeric id and hold at most page_size entries whose id is above start_id. Version
 * updates replay each logged change for the company newer than clientVersion. Every employee sent
 * is a deep copy tagged with company_id and stripped of its password. An unknown company gets
 * empty lists and null versions, while uploaded avatars are kept by mobile number in the shared
 * data.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The company server's calls for contacts: departments, employees, versions, avatars. A company's
 * "employees" are its state at "employeeVersion"; "employeeChanges" (data.json) logs what
 * each later version added (A), modified (M) or deleted (D), and "avatars" holds the uploaded heads
 * by mobile.
 */
class ContactApi implements Api {

    private final CompanyServer server;

    ContactApi(CompanyServer server) {
        this.server = server;
    }

    @Override
    public Object answer(String path, Map<String, String> query) {
        if (!path.startsWith("User?method=")) {
            return null;
        }
        JsonObject company = server.company(query.get("company_id"));
        JsonObject answer = new JsonObject();
        switch (path.substring("User?method=".length())) {
            case "getDepartmentByCompany":
                answer.add("departmentList", company == null ? new JsonArray() : company.get("departments"));
                answer.add("departmentVersion", company == null ? null : company.get("departmentVersion"));
                return answer;
            case "getEmplPageByCompanyId": {
                JsonArray page = new JsonArray();
                long start = Long.parseLong(query.getOrDefault("start_id", "0"));
                int size = Integer.parseInt(query.getOrDefault("page_size", "3000"));
                List<JsonObject> sorted = new ArrayList<>();
                for (JsonElement e : company == null ? new JsonArray() : company.getAsJsonArray("employees")) {
                    sorted.add(e.getAsJsonObject());
                }
                sorted.sort((a, b) -> Long.compare(id(a), id(b)));
                for (JsonObject e : sorted) {
                    if (id(e) > start && page.size() < size) {
                        page.add(employee(company, e));
                    }
                }
                answer.add("employeeVersion", company == null ? null : company.get("employeeVersion"));
                answer.add("employeeList", page);
                return answer;
            }
            case "checkVersion":
                answer.addProperty("isEmployeeUpdate", String.valueOf(company != null
                        && !company.get("employeeVersion").getAsString().equals(query.get("clientEmployeeVersion"))));
                answer.addProperty("isDepartmentUpdate", String.valueOf(company != null
                        && !company.get("departmentVersion").getAsString().equals(query.get("clientDepartmentVersion"))));
                return answer;
            case "updateEmployeeVersion": {
                JsonArray list = new JsonArray();
                long client = Long.parseLong(query.getOrDefault("clientVersion", "0"));
                for (JsonElement c : server.data.has("employeeChanges") ? server.data.getAsJsonArray("employeeChanges") : new JsonArray()) {
                    JsonObject change = c.getAsJsonObject();
                    if (company != null && change.get("company_id").getAsString().equals(query.get("company_id"))
                            && change.get("version").getAsLong() > client) {
                        JsonObject update = new JsonObject();
                        update.add("actionType", change.get("actionType"));
                        JsonObject e = change.has("employee") ? change.getAsJsonObject("employee") : find(company, change.get("id").getAsString());
                        update.add("employee", employee(company, e));
                        list.add(update);
                    }
                }
                answer.addProperty("updateSize", list.size());
                answer.add("returnVersion", company == null ? null : company.get("employeeVersion"));
                answer.add("updateList", list);
                return answer;
            }
            case "getHeadImg": {
                JsonObject avatars = avatars();
                if (!avatars.has(query.get("mobile_no"))) {
                    return CompanyServer.result("1", "无头像");
                }
                answer = CompanyServer.result("0", "成功");
                answer.add("headImg", avatars.get(query.get("mobile_no")));
                return answer;
            }
            case "uploadHead":
                avatars().addProperty(query.get("mobile_no"), query.get("headImg"));
                return CompanyServer.result("0", "上传成功");
            default:
                return null;
        }
    }

    private JsonObject avatars() {
        if (!server.data.has("avatars")) {
            server.data.add("avatars", new JsonObject());
        }
        return server.data.getAsJsonObject("avatars");
    }

    private static JsonObject find(JsonObject company, String id) {
        for (JsonElement e : company.getAsJsonArray("employees")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        throw new IllegalStateException("no employee " + id);
    }

    private static long id(JsonObject employee) {
        return Long.parseLong(employee.get("id").getAsString());
    }

    /** An employee as the lists send it: with its company, without its password. */
    private static JsonObject employee(JsonObject company, JsonObject e) {
        JsonObject copy = e.deepCopy();
        copy.add("company_id", company.get("company_id"));
        copy.remove("password");
        return copy;
    }
}
