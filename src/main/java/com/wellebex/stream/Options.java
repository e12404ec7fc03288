/*
 * Options are filled only through Builder: its constructor sets empty headers, text type and a
 * 30-second timeout, and each setter overwrites its field and returns the builder for chaining.
 * build() hands back the same instance every time, so setting after build changes options already
 * returned.
 */
package com.wellebex.stream;

import java.util.HashMap;
import java.util.Map;

/** A fetch's options; type says how the body is read (json, jsonp, or text, the default). */
public class Options {
    public enum Type {
        json, jsonp, text
    }

    private String method;
    private String url;
    private Map<String, String> headers;
    private String body;
    private Type type;
    private int timeout;

    public String getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getBody() {
        return body;
    }

    public Type getType() {
        return type;
    }

    public int getTimeout() {
        return timeout;
    }

    public static class Builder {
        private final Options options = new Options();

        public Builder() {
            options.headers = new HashMap<>();
            options.type = Type.text;
            // Milliseconds: 30 * 1000 is 30 seconds.
            options.timeout = 30 * 1000;
        }

        public Builder setMethod(String method) {
            options.method = method;
            return this;
        }

        public Builder setUrl(String url) {
            options.url = url;
            return this;
        }

        public Builder putHeader(String key, String value) {
            // A repeated key replaces the earlier value, as HashMap does.
            options.headers.put(key, value);
            return this;
        }

        public Builder setBody(String body) {
            options.body = body;
            return this;
        }

        public Builder setType(String type) {
            // Exact, case-sensitive match: "json" and "jsonp" pick their types, and anything else,
            // including "JSON" or null, falls back to text.
            options.type = Type.json.name().equals(type) ? Type.json : Type.jsonp.name().equals(type) ? Type.jsonp : Type.text;
            return this;
        }

        public Builder setTimeout(int timeout) {
            options.timeout = timeout;
            return this;
        }

        public Options build() {
            return options;
        }
    }
}
