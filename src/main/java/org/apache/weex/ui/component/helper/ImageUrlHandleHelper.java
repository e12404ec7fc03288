/*
 * Resolves image source strings for a Weex instance into URIs or local paths. It also rewrites a
 * few special prefixes into loadable forms and decodes inline base64 image data. getRealUri wraps
 * getRealUriStr, which returns absolute http(s) sources as given. When the bundle itself was
 * loaded over http(s), the source goes through the instance's rewriteUri. Otherwise local
 * locations are probed in order: the rewritten path, a sandbox web resource folder, then an asset
 * form. handlePrefix and getImageBytes work independently of that lookup.
 */
package org.apache.weex.ui.component.helper;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.utils.GmuUtils;

import java.io.File;

import org.apache.weex.WXSDKInstance;

public class ImageUrlHandleHelper {

    /**
     * Shared instance, created lazily; the helper keeps no other state.
     */
    private static ImageUrlHandleHelper imageUrlHandleHelper = null;

    /**
     * Returns the one shared helper, creating it on the first call.
     */
    public static ImageUrlHandleHelper getInstance() {
        if (imageUrlHandleHelper == null) {
            imageUrlHandleHelper = new ImageUrlHandleHelper();
        }
        return imageUrlHandleHelper;
    }

    /**
     * Null or empty input gives null; otherwise whatever string getRealUriStr produces is parsed.
     */
    public Uri getRealUri(WXSDKInstance instance, Context context, String uriStr) {
        if (TextUtils.isEmpty(uriStr)) {
            return null;
        }

        return Uri.parse(getRealUriStr(instance, context, uriStr));
    }

    public String getRealUriStr(WXSDKInstance instance, Context context, String uriStr) {
        if (TextUtils.isEmpty(uriStr)) {
            return null;
        }
        String result = uriStr;
        // Absolute web URLs are returned unchanged, with no rewriting.
        if (!result.startsWith("http://") && !result.startsWith("https://")) {
            // A bundle not served over http(s) takes the local lookup below; a remote bundle
            // instead gets the instance's rewrite, which resolves relative sources against it.
            if (!instance.getBundleUrl().startsWith("http://") && !instance.getBundleUrl().startsWith("https://")) {
                if (result.startsWith("data:image/")) {
                    result = instance.rewriteUri(Uri.parse(uriStr), "image").toString();
                    return result;
                } else if (result.startsWith("file://")) {
                    return result;
                } else {
                    try {
                        Uri uri = instance.rewriteUri(Uri.parse(result), "image");
                        // The rewritten URI's path is checked on disk first; if that file exists,
                        // the rewritten URI string is returned.
                        File file = new File(uri.getPath());
                        if (file != null && file.exists()) {
                            result = uri.toString();
                        } else {
                            // Next the raw source is tried under the sandbox web resource folder,
                            // so "img/a.png" becomes the sandbox path plus
                            // "/lightIn/App/Resource/www/img/a.png", a plain path with no scheme.
                            File sandboxFile = new File(GmuUtils.getSandBoxPathNoSlash() + "/lightIn/App/Resource/www/" + result);
                            if (sandboxFile != null && sandboxFile.exists()) {
                                result = GmuUtils.getSandBoxPathNoSlash() + "/lightIn/App/Resource/www/" + result;
                            } else {
                                // The last fallback is the asset form, which handlePrefix maps to
                                // the Android asset scheme.
                                result = "file://assets/www/" + result;
                            }
                        }
                        return result.toString();
                    } catch (Exception e) {
                        e.printStackTrace();
                        return result;
                    }
                }
            } else {
                result = instance.rewriteUri(Uri.parse(uriStr), "image").toString();
                return result;
            }
        } else {
            return result;
        }
    }

    public String handlePrefix(String uri) {
        String result;
        result = uri;
        if (uri.startsWith("//")) {
            result = "http:" + uri;
        } else if (uri.startsWith("file://assets")) {
            result = uri.replaceFirst("file://assets", "file:///android_asset");
        } else if (uri.startsWith("LightResource")) {
            // The kept tail starts at the second slash of the first "//", so
            // "LightResource//x.png" contributes "/x.png"; with no "//" the index is -1 and the
            // whole string is appended.
            result = AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "commonFile/" + uri.substring(uri.indexOf("//") + 1);
        }
        return result;
    }

    /**
     * Decodes base64 data URIs for png, jpg, gif and jpeg; any other string, or a decode failure,
     * yields null.
     */
    public byte[] getImageBytes(String uri) {
        byte[] imgBytes = null;
        try {
            if (uri.startsWith("data:image/png;base64,") || uri.startsWith("data:image/jpg;base64,") || uri.startsWith("data:image/gif;base64,")) {
                // The png prefix length also fits jpg and gif because all three type names are
                // three characters long.
                imgBytes = Base64.decode(uri.substring("data:image/png;base64,".length()), Base64.NO_WRAP);
            } else if (uri.startsWith("data:image/jpeg;base64,")) {
                imgBytes = Base64.decode(uri.substring("data:image/jpeg;base64,".length()), Base64.NO_WRAP);
            }
        } catch (Exception e) {
            return null;
        }
        return imgBytes;
    }
}
