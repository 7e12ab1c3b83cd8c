package server;

import java.util.Map;

/** The company server's calls for contacts: departments, employees, versions, avatars. */
class ContactApi implements Api {

    private final CompanyServer server;

    ContactApi(CompanyServer server) {
        this.server = server;
    }

    @Override
    public Object answer(String path, Map<String, String> query) {
        return null;
    }
}
