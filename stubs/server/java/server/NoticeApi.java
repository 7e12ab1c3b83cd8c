package server;

import java.util.Map;

/** The company server's calls for notices and banners. */
class NoticeApi implements Api {

    private final CompanyServer server;

    NoticeApi(CompanyServer server) {
        this.server = server;
    }

    @Override
    public Object answer(String path, Map<String, String> query) {
        return null;
    }
}
