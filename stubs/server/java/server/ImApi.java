package server;

import java.util.Map;

/** The company server's calls for IM adapter, server config, /pafs uploads, /plugins/openservice/userv2. */
class ImApi implements Api {

    private final CompanyServer server;

    ImApi(CompanyServer server) {
        this.server = server;
    }

    @Override
    public Object answer(String path, Map<String, String> query) {
        return null;
    }
}
