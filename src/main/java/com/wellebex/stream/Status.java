/*
 * Maps status-code strings to reason phrases through a table built once when the class loads.
 */
package com.wellebex.stream;

import java.util.HashMap;
import java.util.Map;

/** The reason phrase of an HTTP status code. */
public class Status {
    private static final Map<String, String> TEXTS = new HashMap<>();

    static {
        // Flat list of code-then-phrase pairs; keep its length even, since the loop reads pairs[i
        // + 1] for each code.
        String[] pairs = {"100", "Continue", "200", "OK", "201", "Created", "202", "Accepted", "204", "No Content",
                "206", "Partial Content", "301", "Moved Permanently", "302", "Found", "304", "Not Modified",
                "400", "Bad Request", "401", "Unauthorized", "403", "Forbidden", "404", "Not Found",
                "405", "Method Not Allowed", "408", "Request Timeout", "500", "Internal Server Error",
                "502", "Bad Gateway", "503", "Service Unavailable", "504", "Gateway Timeout"};
        for (int i = 0; i < pairs.length; i += 2) TEXTS.put(pairs[i], pairs[i + 1]);
    }

    public static String getStatusText(String code) {
        String text = TEXTS.get(code);
        // Codes absent from the table, such as "418", and a null code give "unknown status".
        return text == null ? "unknown status" : text;
    }
}
