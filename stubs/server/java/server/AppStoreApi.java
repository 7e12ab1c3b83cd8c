package server;

import java.util.Map;

/** The company server's calls for the app centre: appkind, app lists and details, /ictCloud/uploads. */
class AppStoreApi implements Api {

    private final CompanyServer server;

    AppStoreApi(CompanyServer server) {
        this.server = server;
    }

    @Override
    public Object answer(String path, Map<String, String> query) {
        return null;
    }
}
