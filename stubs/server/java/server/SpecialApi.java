package server;

import java.util.Map;

/** The company server's calls for activities and clubs. */
class SpecialApi implements Api {

    private final CompanyServer server;

    SpecialApi(CompanyServer server) {
        this.server = server;
    }

    @Override
    public Object answer(String path, Map<String, String> query) {
        return null;
    }
}
