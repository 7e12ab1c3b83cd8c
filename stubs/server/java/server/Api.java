package server;

import java.util.Map;

/** One part of the company server's calls. */
interface Api {

    /**
     * The answer to a call, or null when the call isn't this part's. path is the request's path, or
     * "User?method=NAME" for the gzsns/User?method=NAME calls; query holds the decoded parameters
     * (and a POST's form fields). A JsonElement is sent as JSON, a String as HTML, a byte[] as a file.
     */
    Object answer(String path, Map<String, String> query);
}
