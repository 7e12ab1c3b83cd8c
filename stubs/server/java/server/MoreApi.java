package server;

import java.util.Map;

/** The company server's calls for the More tab: daily, feedback, plug-ins, EMIS, personal information. */
class MoreApi implements Api {

    private final CompanyServer server;

    MoreApi(CompanyServer server) {
        this.server = server;
    }

    @Override
    public Object answer(String path, Map<String, String> query) {
        Object calendarOrAdvice = new CalendarAdviceApi(server).answer(path, query);
        if (calendarOrAdvice != null) {
            return calendarOrAdvice;
        }
        return null;
    }
}
