package com.wellebex.stream;

import android.net.Uri;
import android.text.TextUtils;

/** Resolves the addresses a page requests against the page's bundle URL. */
public class DefaultUriAdapter {
    public static final String REQUEST = "request";

    /**
     * A relative address takes the bundle's scheme and host, and its folder unless it starts with "/":
     * "data/a.json" under "http://h/p/index.js" gives "http://h/p/data/a.json". Absolute addresses and an
     * empty bundle URL leave it as it is.
     */
    public static Uri rewrite(String bundleUrl, String type, Uri uri) {
        if (TextUtils.isEmpty(bundleUrl) || !uri.isRelative()) {
            return uri;
        }
        Uri base = Uri.parse(bundleUrl);
        Uri.Builder builder = uri.buildUpon().scheme(base.getScheme());
        if (uri.getAuthority() == null) {
            builder.encodedAuthority(base.getEncodedAuthority());
            String path = uri.getEncodedPath() == null ? "" : uri.getEncodedPath();
            if (!path.startsWith("/")) {
                String basePath = base.getEncodedPath() == null ? "" : base.getEncodedPath();
                builder.encodedPath(basePath.substring(0, basePath.lastIndexOf('/') + 1) + path);
            }
        }
        return builder.build();
    }
}
