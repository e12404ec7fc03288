package com.wellebex.miniapp;

/** What a bridge knows of its mini app: key, where it lives, its bundle and the config given to its JS. */
public class LMAInfo {
    private String appKey;
    private String appName;
    private String previewMode = "";
    private String baseUrl;
    private String bundleJS;
    private String bundleCSS;
    private String version;
    private String versionDir;
    private String config = "";

    /** One page of the mini app. */
    public static class PageDetail {
        private String pageId;
        private String url;
        private String path;

        public String getPageId() {
            return pageId;
        }

        public void setPageId(String pageId) {
            this.pageId = pageId;
        }

        /** The page's key in its bridge (contexts, patches, callbacks): its page id, else its url. */
        public String getUrl() {
            return pageId == null || pageId.isEmpty() ? url : pageId;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        /** The page's name: its path, else its page id. */
        public String getName() {
            return path != null ? path : pageId;
        }
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getPreviewMode() {
        return previewMode;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getBundleJS() {
        return bundleJS;
    }

    public void setBundleJS(String bundleJS) {
        this.bundleJS = bundleJS;
    }

    public void setBundleCSS(String bundleCSS) {
        this.bundleCSS = bundleCSS;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setVersionDir(String versionDir) {
        this.versionDir = versionDir;
    }

    /** The base joined to the bundle script, as LMAJSCoreManager.getBundleUrl builds it. */
    public String getBundleUrl() {
        return (baseUrl == null ? "" : baseUrl) + (bundleJS == null ? "" : bundleJS);
    }

    /** The body of the object literal given to JS as __base__.config. */
    public String getConfig() {
        return config;
    }
}
