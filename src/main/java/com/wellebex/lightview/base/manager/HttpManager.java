/*
 * Network helpers for a content view. They pull image tags and http links out of HTML, download
 * images to keep only those of acceptable size and aspect ratio, and map a link's prefix to a
 * source icon. They also issue blocking GET, POST and multipart upload requests, which on Android
 * need a background thread. HttpAsyncTask runs sendPost or uploadFile in the background and posts
 * the String result to a Handler with msg.what set to the request type; requestUserInfo,
 * updateUserPhoto, uploadImage and sendMail start their requests this way. The extraction chain is
 * findImgTags, then extractHttpUrls, then getValidImageUrls. Before each HTTPS request, sendPost
 * calls trustAllCertificates, which replaces the process-wide default HTTPS socket factory for
 * every HttpsURLConnection opened afterwards.
 */
package com.wellebex.lightview.base.manager;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.UserManager;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.light.lightIn.apppreview.R;
import com.wellebex.lightview.base.constant.Consts;
import com.wellebex.lightview.base.dialog.NormalDialog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络请求工具类
 */
public class HttpManager extends com.wellebex.gmubase.network.HttpManager {

    /**
     * Tag passed to LogUtils by every log call of the outer class.
     */
    private static final String logTag = "HttpManager";

    /**
     * Limits used by getValidImageUrls: an image passes when width >= 60, height > 60 and
     * width/height lies in 0.5..1.5 inclusive. For example, 120x100 gives 1.2 and passes, while
     * 200x100 gives 2.0 and fails.
     */
    private static final int minImageWidth = 60;    // 图片最小宽度
    private static final int minImageHeight = 60;   // 图片最小高度
    private static final float minImageRatio = 0.5f;    // 图片宽高比的最小值
    private static final float maxImageRatio = 1.5f;    // 图片宽高比的最大值

    /**
     * Because .* is greedy and '.' stops at line breaks, one match runs from the first <img on a
     * line to the '>' after that line's last src=. Several tags on one line therefore come back as
     * one string; extractHttpUrls still scans it for every link it holds.
     */
    private static final String imgTagPattern = "<img.*src=(.*?)[^>]*?>";   // 提取html中的图片标签的正则表达式
    /**
     * Captures from "http:" or "https:" lazily up to the first quote, '>' or whitespace run.
     */
    private static final String httpLinkPattern = "https?:\"?(.*?)(\"|>|\\s+)";
    // 提取以http或https开头的字符串的正则表达式
    private static final String httpUrlPattern = "(http|https)://.*?(?=(&nbsp;|\\s|\u3000|<br />|$|[<>]))";

    /**
     * 提取html中的图片标签
     *
     * @param content html文本
     * @return 图片标签数组
     */
    public static List<String> findImgTags(String content) {
        Pattern pattern = Pattern.compile(imgTagPattern);
        Matcher matcher = pattern.matcher(content);

        List<String> imgTags = new ArrayList<String>();

        // Each find resumes after the previous match, so returned strings never overlap. Content
        // without tags yields an empty list; a null content throws from Pattern.matcher.
        while (matcher.find()) {
            imgTags.add(matcher.group());
        }

        return imgTags;
    }

    /**
     * 提取以http开头图片链接
     *
     * @param imgTags 图片标签数组
     * @return http链接数组
     */
    public static List<String> extractHttpUrls(List<String> imgTags) {
        List<String> httpUrls = new ArrayList<String>();    // 匹配http的url

        // Tags are scanned independently, and every link found in a tag is kept in tag order, so
        // duplicates across tags stay in the list.
        for (String tag : imgTags) {
            Pattern pattern = Pattern.compile(httpLinkPattern);
            Matcher matcher = pattern.matcher(tag);

            while (matcher.find()) {
                String httpUrl = matcher.group().substring(0, matcher.group().length() - 1);
                httpUrls.add(httpUrl);
            }
        }

        return httpUrls;
    }

    /**
     * 获取可用的图片链接,即长宽满足条件
     *
     * @param imgUrls   图片链接数组
     * @param isNeedOne 是否只解析一张图片，如果为false，则解析所有图片
     * @return 可用图片链接
     */
    public static List<String> getValidImageUrls(List<String> imgUrls, boolean isNeedOne) {
        List<String> validImageUrls = new ArrayList<String>();

        try {
            // A null or empty list returns an empty list without network access. Otherwise each
            // URL is downloaded in full, synchronously and in list order, so the call blocks for
            // as long as all downloads take.
            if (imgUrls != null && imgUrls.size() > 0) {
                for (int i = 0; i < imgUrls.size(); i++) {
                    String url = imgUrls.get(i);
                    // 获取图片,如果宽高满足一定条件则将其返回给页面
                    Bitmap bitmap = HttpManager.getHttpBitmap(url);
                    // getHttpBitmap returns null on a network or decode failure; that URL is
                    // skipped.
                    if (bitmap == null) {
                        continue;
                    }
                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();
                    // The float casts keep the ratio fractional. For 90x100, 90/100 = 0.9 passes;
                    // integer division would give 0 and fail.
                    if (width >= minImageWidth && height > minImageHeight
                            && (float) width / height >= minImageRatio && (float) width / height <= maxImageRatio) {
                        validImageUrls.add(url);
                        // With isNeedOne set, the loop stops at the first passing image, so the
                        // list holds at most one entry.
                        if (isNeedOne) {
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A runtime exception ends the scan early but keeps the URLs already accepted in the
            // returned list.
            LogUtils.e(logTag, "getValidImageUrl: " + Log.getStackTraceString(e));
        }

        return validImageUrls;
    }

    /**
     * 获取指定路径下的图片
     *
     * @param urlPath 图片地址
     * @return bitmap
     */
    public static Bitmap getHttpBitmap(String urlPath) {
        Bitmap bitmap = null;

        try {
            // A malformed URL throws MalformedURLException, which is an IOException, so it also
            // ends in a null return.
            URL url = new URL(urlPath);
            InputStream is = url.openStream();

            // decodeStream returns null when the bytes are no decodable image, so a null result
            // means either a failed download or undecodable data.
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            LogUtils.e(logTag, "getHttpBitmap: " + Log.getStackTraceString(e));
        }

        return bitmap;
    }

    /**
     * 是否属于已知的url
     *
     * @param srcUrl url
     * @return 是否属于已知的url
     */
    public static boolean isKnownSourceUrl(String srcUrl) {
        // Matching is by literal prefix, so scheme and host must equal a listed entry exactly; an
        // https form of an entry listed only with http is not known. A null srcUrl throws.
        return srcUrl.startsWith("http://im.qq.com")  // qq热点、qq群
                || srcUrl.startsWith("http://mp.weixin.qq.com")
                || srcUrl.startsWith("https://mp.weixin.qq.com")    // 微信公众号
                || srcUrl.startsWith("https://qy.weixin.qq.com")    // 微信企业号
                || srcUrl.startsWith("http://3g.163.com")
                || srcUrl.startsWith("http://c.m.163.com")  // 网易新闻
                || srcUrl.startsWith("http://zhihu.com")
                || srcUrl.startsWith("http://www.zhihu.com")
                || srcUrl.startsWith("https://zhuanlan.zhihu.com")  // 知乎、知乎专栏
                || srcUrl.startsWith("http://note.youdao.com")  //有道云笔记
                || srcUrl.startsWith("http://m.weibo.cn")
                || srcUrl.startsWith("http://weibo.com")    // 新浪微博
                || srcUrl.startsWith("https://m.douban.com")
                || srcUrl.startsWith("https://www.douban.com")  // 豆瓣
                || srcUrl.startsWith("https://view.inews.qq.com")
                || srcUrl.startsWith("http://info.3g.qq.com")
                || srcUrl.startsWith("http://xw.qq.com");   // 腾讯新闻
    }

    /**
     * 获取图片来源的标识
     *
     * @param context context
     * @param url     图片url
     */
    public static Drawable getSourceIconDrawable(Context context, String url) {
        // The first matching prefix wins and anything unmatched gets the default icon. The branch
        // that uses contains for its first test accepts that host under either scheme, while every
        // other test is a startsWith.
        if (url.startsWith("http://im.qq.com")) {
            // qq群
            return context.getResources().getDrawable(R.drawable.qq_source_icon);
        } else if (url.startsWith("http://mp.weixin.qq.com")
                || url.startsWith("https://mp.weixin.qq.com")) {
            // 微信公众号
            return context.getResources().getDrawable(R.drawable.weixin_source_icon);
        } else if (url.startsWith("https://qy.weixin.qq.com")) {
            // 微信企业号
            return context.getResources().getDrawable(R.drawable.weixin_source_icon);
        } else if (url.startsWith("http://3g.163.com") || url.startsWith("http://c.m.163.com")) {
            // 网易新闻
            return context.getResources().getDrawable(R.drawable.ntes_source_icon);
        } else if (url.startsWith("http://zhihu.com")
                || url.startsWith("http://www.zhihu.com")
                || url.startsWith("https://zhuanlan.zhihu.com")) {
            // 知乎、知乎专栏
            return context.getResources().getDrawable(R.drawable.zhihu_source_icon);
        } else if (url.startsWith("http://note.youdao.com")) {
            //有道云笔记
            return context.getResources().getDrawable(R.drawable.youdao_source_icon);
        } else if (url.startsWith("http://m.weibo.cn") || url.startsWith("http://weibo.com")) {
            // 新浪微博
            return context.getResources().getDrawable(R.drawable.weibo_source_icon);
        } else if (url.startsWith("https://m.douban.com") || url.startsWith("https://www.douban.com")) {
            // 豆瓣
            return context.getResources().getDrawable(R.drawable.douban_source_icon);
        } else if (url.contains("://view.inews.qq.com") || url.startsWith("http://info.3g.qq.com") || url.startsWith("http://xw.qq.com")) {
            // 腾讯新闻
            return context.getResources().getDrawable(R.drawable.qqnews_source_icon);
        } else if (url.startsWith("https://pkshare1.lightyy.com")) {
            // 品客分享
            return context.getResources().getDrawable(R.drawable.pinkeshare_source_icon);
        } else {
            // 未知来源的图片
            return context.getResources().getDrawable(R.drawable.default_source_icon);
        }
    }

    /**
     * 获取图片来源标识的名称
     *
     * @param context context
     * @param url     图片url
     */
    public static String getSourceIconName(Context context, String url) {
        // Returns the resource entry name of the chosen drawable, its name without package or
        // type, rather than the Drawable. The branches use startsWith only and are tried top to
        // bottom, with the default name for unmatched URLs.
        if (url.startsWith("http://im.qq.com")) {
            // qq群
            return context.getResources().getResourceEntryName(R.drawable.qq_source_icon);
        } else if (url.startsWith("http://mp.weixin.qq.com")
                || url.startsWith("https://mp.weixin.qq.com")) {
            // 微信公众号
            return context.getResources().getResourceEntryName(R.drawable.weixin_source_icon);
        } else if (url.startsWith("https://qy.weixin.qq.com")) {
            // 微信企业号
            return context.getResources().getResourceEntryName(R.drawable.weixin_source_icon);
        } else if (url.startsWith("http://3g.163.com") || url.startsWith("http://c.m.163.com")) {
            // 网易新闻
            return context.getResources().getResourceEntryName(R.drawable.ntes_source_icon);
        } else if (url.startsWith("http://zhihu.com")
                || url.startsWith("http://www.zhihu.com")
                || url.startsWith("https://zhuanlan.zhihu.com")) {
            // 知乎、知乎专栏
            return context.getResources().getResourceEntryName(R.drawable.zhihu_source_icon);
        } else if (url.startsWith("http://note.youdao.com")) {
            //有道云笔记
            return context.getResources().getResourceEntryName(R.drawable.youdao_source_icon);
        } else if (url.startsWith("http://m.weibo.cn") || url.startsWith("http://weibo.com")) {
            // 新浪微博
            return context.getResources().getResourceEntryName(R.drawable.weibo_source_icon);
        } else if (url.startsWith("https://m.douban.com") || url.startsWith("https://www.douban.com")) {
            // 豆瓣
            return context.getResources().getResourceEntryName(R.drawable.douban_source_icon);
        } else if (url.startsWith("https://view.inews.qq.com") || url.startsWith("http://info.3g.qq.com") || url.startsWith("http://xw.qq.com")) {
            // 腾讯新闻
            return context.getResources().getResourceEntryName(R.drawable.qqnews_source_icon);
        } else if (url.startsWith("http://toutiao.io")) {
            //今日头条
            return context.getResources().getResourceEntryName(R.drawable.toutiao_source_icon);
        } else if (url.startsWith("https://pkshare1.lightyy.com")) {
            // 品客分享
            return context.getResources().getResourceEntryName(R.drawable.pinkeshare_source_icon);
        } else {
            // 未知来源的图片
            return context.getResources().getResourceEntryName(R.drawable.default_source_icon);
        }
    }

    /**
     * 获取最后一个url
     *
     * @param str 字符串
     * @return 最后一个url
     */
    public static String extractLastUrl(String str) {
        // Stays "" when the text contains no http or https URL.
        String lastUrl = "";
        Pattern pattern = Pattern.compile(httpUrlPattern);
        Matcher matcher = pattern.matcher(str);

        while (matcher.find()) {
            lastUrl = matcher.group();
        }

        return lastUrl;
    }

    /**
     * 后台请求数据
     *
     * @param url 请求的url
     */
    public static String requestDataFromUrl(String url) {
        String result = "";
        HttpURLConnection conn = null;
        InputStream is = null;

        try {
            // Blocking GET; connecting and reading each time out after 5 seconds, and a timeout
            // lands in the catch, returning "".
            conn = (HttpURLConnection) new URL(url)
                    .openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(5 * 1000);   // 连接超时
            conn.setReadTimeout(5 * 1000);
            // Any status but 200 leaves the result "". A missing Content-Type falls back to
            // UTF-8.
            if (conn.getResponseCode() == 200) {
                is = conn.getInputStream();
                // 获取页面编码
                String charset = "UTF-8";
                String contentType = conn.getContentType();
                // Takes the first charset= token. For example, Content-Type "text/html;
                // charset=GBK" yields GBK. An unsupported name makes InputStreamReader throw,
                // which the catch turns into an empty result.
                Pattern charsetPattern = Pattern.compile("charset=\\S*");
                Matcher charsetMatcher = charsetPattern.matcher(contentType == null ? "" : contentType);
                if (charsetMatcher.find()) {
                    String foundCharset = charsetMatcher.group();
                    charset = foundCharset.replace("charset=", "");
                }
                // 解析数据
                BufferedReader br = new BufferedReader(new InputStreamReader(is,
                        charset));
                StringBuilder builder = new StringBuilder();
                String line;

                while ((line = br.readLine()) != null) {
                    // readLine strips line endings, so each line gets "\n" back. A non-empty body
                    // therefore always ends in a newline, e.g. abc becomes abc\n.
                    builder.append(line + "\n");
                }

                is.close();

                result = builder.toString();
            }
        } catch (Exception e) {
            LogUtils.e(logTag, "requestDataFromUrl: " + Log.getStackTraceString(e));
        } finally {
            // Runs on every path, so the stream and connection are released even when reading
            // fails midway.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    LogUtils.e(logTag, "requestDataFromUrl: " + Log.getStackTraceString(e));
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }

        return result;
    }

    /**
     * 请求userinfo接口,获取用户信息
     *
     * @param timeStamp 时间戳
     */
    public static void requestUserInfo(Handler handler, String timeStamp) {
        // The response reaches handler as a message with what 286 and the body String in obj.
        String urlString = Consts.SERVICE_BASE_URL + "portal/user/userinfo";

        HttpAsyncTask async = HttpAsyncTask.createWithHandler(286,
                handler);
        // Three arguments in the order url, body, token select the plain sendPost branch of
        // runRequest.
        async.execute(urlString, timeStamp, UserManager.getToken());
    }

    /**
     * 更新用户头像
     *
     * @param param 参数
     */
    public static void updateUserPhoto(Handler handler, String param) {
        // Same flow as requestUserInfo, with message type 288.
        String urlString = Consts.SERVICE_BASE_URL + "live/pinke/update_user_photo";

        HttpAsyncTask async = HttpAsyncTask.createWithHandler(288,
                handler);
        async.execute(urlString, param, UserManager.getToken());
    }

    /**
     * 上传图片
     *
     * @param srcPath 图片地址
     */
    public static void uploadImage(Handler handler, String srcPath) {
        String urlString = Consts.BASE_URL_CACHE + "data/file/light/image";

        // Type 287 routes runRequest to uploadFile, so srcPath must be a local file path rather
        // than a request body.
        HttpAsyncTask async = HttpAsyncTask.createWithHandler(287,
                handler);
        async.execute(urlString, srcPath, UserManager.getToken());
    }

    /**
     * 请求图片
     *
     * @param iconUrl 图片url
     * @param handler handler
     */
    public static void loadHttpImage(final String iconUrl, final Handler handler, final int what) {
        // Rejects empty text and anything the isUrl check refuses, logging the value and sending
        // no message.
        if (TextUtils.isEmpty(iconUrl) || !isUrl(iconUrl)) {
            LogUtils.e(logTag, "getHttpImage --> iconUrl is invalid: " + iconUrl);
            return;
        }

        // A new thread per call opens the connection. Only the open InputStream, not decoded image
        // data, travels in msg.obj, so the receiving handler must read and close it. On failure no
        // message is sent at all.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(iconUrl);
                    InputStream is = url.openStream();
                    Message msg = handler.obtainMessage();
                    msg.what = what;
                    msg.obj = is;
                    handler.sendMessage(msg);
                } catch (IOException e) {
                    LogUtils.e(logTag, "getHttpImage: " + Log.getStackTraceString(e));
                }
            }
        }).start();
    }

    /**
     * 判断返回结果是否为用户未登录,是则弹出重新登录的对话框
     *
     * @param result 返回的json字符串
     * @return 是否登录已过期
     */
    public static boolean isLoginExpired(String result) {
        try {
            // getJSONObject throws when "data" is absent or not an object; that case, like a body
            // that is not JSON, lands in the catch and returns false.
            JSONObject data = new JSONObject(result).getJSONObject("data");
            // Only an err_info containing the not-logged-in marker text goes on to the dialog;
            // every other response counts as not expired.
            if (data == null || !data.has("err_info")
                    || !data.getString("err_info").contains("用户未登录")) {
                return false;
            }
        } catch (JSONException e) {
            LogUtils.e(logTag, "token error: " + Log.getStackTraceString(e));
            return false;
        }

        // The dialog is attached to the page manager's current activity, so this part needs the UI
        // thread and an activity in front.
        NormalDialog.Builder builder = new NormalDialog.Builder(HybridCore.getInstance().getPageManager()
                .getCurrentActivity(), false);
        builder.setMessage("登录已过期,请重新登录");
        builder.setTitle("");
        // The positive button only dismisses the dialog. true is returned as soon as the dialog is
        // shown, without waiting for the user.
        builder.setPositiveButton("登录", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
        return true;
    }

    /**
     * 生成请求中携带的认证cookie
     */
    private static String buildAuthCookie() {
        try {
            // JSONObject.put with a null value removes the key, so a missing uid, token or device
            // id is left out of the JSON instead of written as null.
            JSONObject auth = new JSONObject();
            auth.put("auth_id", UserManager.getUid());
            auth.put("user_token", UserManager.getToken());
            auth.put("device_uid", AppConfig.getDeviceUUID());
            // The cookie value is the JSON text itself, e.g.
            // light.auth={"auth_id":...,"user_token":...,"device_uid":...}. null comes back only
            // when a put fails.
            return "light.auth=" + auth.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 发送POST请求
     *
     * @param url   请求地址
     * @param param 请求参数
     * @param token 用户token
     * @return 返回结果
     */
    public static String sendPost(String url, String param, String token) {
        String result = "";
        PrintWriter out = null;
        BufferedReader in = null;

        try {
            URL realUrl = new URL(url);
            HttpURLConnection conn;
            // toUpperCase makes the scheme check case-insensitive.
            if (realUrl.getProtocol().toUpperCase().equals("HTTPS")) {
                // Runs before openConnection because an HttpsURLConnection takes the default
                // socket factory when it is created. The call replaces that default for the whole
                // process.
                trustAllCertificates();
                HttpsURLConnection httpsConn = (HttpsURLConnection) realUrl.openConnection();
                conn = httpsConn;
                // The verifier installed here only delegates to the platform default.
                httpsConn.setHostnameVerifier(hostnameVerifier);
            } else {
                conn = (HttpURLConnection) realUrl.openConnection();
            }
            conn.setRequestProperty("accept", "*/*");
            conn.setRequestProperty("connection", "Keep-Alive");
            // The header reads "UserToken " plus the token, e.g. UserToken abc123; a null token
            // formats as UserToken null.
            conn.setRequestProperty("Authorization", String.format("UserToken %s", token));
            conn.setRequestProperty("Cookie", buildAuthCookie());
            conn.setRequestProperty("user-agent",
                    "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // With doOutput set and no method given, HttpURLConnection sends the request as a
            // POST. The body is param written as is through the default charset, with no
            // Content-Type header.
            conn.setDoOutput(true);
            conn.setDoInput(true);
            out = new PrintWriter(conn.getOutputStream());

            out.print(param);
            out.flush();
            in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            // Lines are joined with no separator, so line breaks in the response are lost. An
            // error status makes getInputStream throw, and the method returns "".
            while ((line = in.readLine()) != null) {
                result += line;
            }
        } catch (Exception e) {
            LogUtils.e(logTag, "发送POST请求异常: " + Log.getStackTraceString(e));
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                LogUtils.e(logTag, "关闭输入流、输出流异常: " + Log.getStackTraceString(e));
            }
        }

        LogUtils.d(logTag, "sendPost --> result: " + result);
        return result;
    }

    /**
     * 发送GET请求
     *
     * @param url   请求地址
     * @param param 请求参数
     * @param token 用户token
     * @return 返回结果
     */
    public static String sendGet(String url, String param, String token) {
        String result = "";
        BufferedReader in = null;

        try {
            String requestUrl = url + "?" + param;
            LogUtils.d(logTag, "sendGet --> requestUrl: " + requestUrl);
            URLConnection connection = new URL(requestUrl).openConnection();
            connection.setRequestProperty("accept", "*/*");
            connection.setRequestProperty("Authorization", String.format("UserToken %s", token));
            connection.setRequestProperty("connection", "Keep-Alive");
            connection.setRequestProperty("user-agent",
                    "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // connect sends the request. getHeaderFields then reads the response head, which is
            // only logged here.
            connection.connect();
            // 打印响应头
            Map<String, List<String>> headerFields = connection.getHeaderFields();
            if (headerFields != null) {
                for (String key : headerFields.keySet()) {
                    LogUtils.d(logTag, key + " ---> " + headerFields.get(key));
                }
            }
            in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line;
            // As in sendPost, lines are joined without separators, and any failure returns
            // whatever was read so far.
            while ((line = in.readLine()) != null) {
                result += line;
            }
        } catch (Exception e) {
            LogUtils.e(logTag, "发送GET请求异常: " + Log.getStackTraceString(e));
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    LogUtils.e(logTag, "关闭输入流异常: " + Log.getStackTraceString(e));
                }
            }
        }

        LogUtils.d(logTag, "sendGet --> result: " + result);
        return result;
    }

    /**
     * doInBackground runs runRequest on a worker thread, and onPostExecute hands its String to
     * sendResultToHandler on the main thread. As with any AsyncTask, each instance can be executed
     * only once.
     */
    public static class HttpAsyncTask extends AsyncTask {

        private static final String asyncTaskLogTag = "HttpManager$HttpAsyncTask";

        /**
         * Becomes msg.what of the result message; the value 287 also switches runRequest to
         * uploadFile.
         */
        private int requestType;    // 请求类型
        private Handler resultHandler;  // 发送数据 handler
        /**
         * Both start at Integer -1 through autoboxing and are overwritten by runRequest when extra
         * parameters are passed.
         */
        private Object callbackArg1 = -1;   // 回调参数1,默认值为-1
        private Object callbackArg2 = -1;   // 回调参数2,默认值为-1

        public HttpAsyncTask(int requestType) {
            this.requestType = requestType;
        }

        public HttpAsyncTask(int requestType, Handler resultHandler) {
            this.requestType = requestType;
            this.resultHandler = resultHandler;
        }

        /**
         * Without a handler, the result only reaches the log unless execute passes a handler at
         * index 3.
         */
        public static HttpAsyncTask createWithType(int type) {
            return new HttpAsyncTask(type);
        }

        public static HttpAsyncTask createWithHandler(int type, Handler resultHandler) {
            return new HttpAsyncTask(type, resultHandler);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return runRequest(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // The cast accepts the null that uploadFile may return; sendResultToHandler then posts
            // null as msg.obj.
            sendResultToHandler((String) result);
        }

        /**
         * 根据type调用不同的请求方式
         *
         * @param params 参数列表
         * @return 返回json格式的字符串
         */
        protected String runRequest(Object... params) {
            String result;

            // params[0] and params[1] are read before any branch, so execute needs at least two
            // arguments.
            LogUtils.e(asyncTaskLogTag, "doInBackground url: " + params[0]);
            LogUtils.e(asyncTaskLogTag, "doInBackground param: " + params[1]);

            // Parameter layouts: 3 is url, body, token; 6 adds handler, arg1 and arg2 at indexes 3
            // to 5. Any other length is read as url, body, token, handler, arg1, so it needs at
            // least five entries. A handler passed here replaces the one given to the constructor.
            if (requestType == 287) {
                // 上传图片
                result = uploadFile((String) params[0], (String) params[1]);
            } else if (params.length == 3) {
                result = sendPost((String) params[0], (String) params[1], (String) params[2]);
            } else if (params.length == 6) {
                resultHandler = (Handler) params[3];
                callbackArg1 = params[4];
                callbackArg2 = params[5];

                result = sendPost((String) params[0], (String) params[1], (String) params[2]);
            } else {
                resultHandler = (Handler) params[3];
                callbackArg1 = params[4];

                result = sendPost((String) params[0], (String) params[1], (String) params[2]);
            }

            return result;
        }

        /**
         * 发送数据
         *
         * @param result 返回的json字符串
         */
        protected void sendResultToHandler(String result) {
            LogUtils.e(asyncTaskLogTag, "result: " + result);

            // With no handler, the result goes only to the log.
            if (resultHandler != null) {
                Message msg = resultHandler.obtainMessage();
                msg.what = requestType;
                msg.obj = result;
                resultHandler.sendMessage(msg);
            }
        }
    }

    /**
     * 发送邮件
     */
    public void sendMail(Handler handler, String mail) {
        // Type 290 marks the result message. Unlike the other request helpers, this one is an
        // instance method.
        String urlString = Consts.SERVICE_BASE_URL + "live/pinke/send_mail";
        HttpAsyncTask async = HttpAsyncTask.createWithHandler(290, handler);
        async.execute(urlString, mail, UserManager.getToken());
    }

    public static String uploadFile(String RequestURL,String  path) {
        // A fresh random UUID per call serves as the multipart boundary in both the Content-Type
        // header and the body.
        String BOUNDARY = UUID.randomUUID().toString();  //边界标识
        String PREFIX = "--", LINE_END = "\r\n";
        String CONTENT_TYPE = "multipart/form-data";   //内容类型
        HttpURLConnection conn = null;

        // Stays null when path is null or on any I/O failure. With a null path no body is written
        // and the response is never requested.
        String result = null;

        try {

            URL url = new URL(RequestURL);
            conn = (HttpURLConnection) url.openConnection();
            // Both timeouts are 3 seconds, and a timeout ends in the IOException catch.
            conn.setReadTimeout(3 * 1000);  //超时时间
            conn.setConnectTimeout(3 * 1000); //超时时间
            conn.setDoInput(true); // 允许输入流
            conn.setDoOutput(true); //允许输出流
            conn.setUseCaches(false); //不允许使用缓存
            conn.setRequestMethod("POST");  //请求方式
            conn.setRequestProperty("Charset", "utf-8");  //设置编码
            conn.setRequestProperty("connection", "keep-alive");
            conn.setRequestProperty("Content-Type", CONTENT_TYPE + ";boundary=" + BOUNDARY);
            if(path != null){
            /**
             * 当文件不为空，把文件包装并且上传
             */

                File file = new File(path);
                Log.e("======","====DataOutputStream===");
                DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
                // Builds the part header: "--" plus boundary and CRLF, then Content-Disposition
                // naming form field file and the file's own name, then Content-Type, then an empty
                // line. The file bytes follow, and the body ends with CRLF, "--", boundary, "--",
                // CRLF.
                StringBuffer sb = new StringBuffer();
                sb.append(PREFIX);
                sb.append(BOUNDARY);
                sb.append(LINE_END);
                /**
                 * 这里重点注意：
                 * name里面的值为服务器端需要key 只有这个key 才可以得到对应的文件
                 * filename是文件的名字，包含后缀名的 比如:abc.png
                 */
                sb.append("Content-Disposition: form-data; name=\"file\"; filename=\""+file.getName()+"\"" + LINE_END);
                sb.append("Content-Type: application/octet-stream; charset="+"utf-8" + LINE_END);
                sb.append(LINE_END);
                // getBytes uses the platform default charset, so a non-ASCII file name is sent in
                // that encoding.
                dos.write(sb.toString().getBytes());

                // A missing file throws FileNotFoundException, an IOException, so the method
                // returns null. The finally closes the file stream even when a write fails.
                InputStream is = new FileInputStream(file);
                byte[] bytes = new byte[1024];
                int len = 0;
                try {
                while ((len = is.read(bytes)) != -1)
                {
                    dos.write(bytes, 0, len);
                }
                } finally {
                is.close();
                }
                dos.write(LINE_END.getBytes());
                byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINE_END).getBytes();
                dos.write(end_data);
                dos.flush();
                dos.close();
                /**
                 * 获取响应的流
                 */
                Log.e("======","====flush===");
                // Reading the response sends the request; an error status throws here and also
                // ends in a null result.
                InputStream inputStream = conn.getInputStream();
                ByteArrayOutputStream sb2 = new ByteArrayOutputStream();
                int cc = -1;
                // The bytes are collected and then decoded as UTF-8.
                while((cc = inputStream.read()) != -1){
                    sb2.write(cc);
                }
                result = sb2.toString("UTF-8");
                Log.e(logTag,"result : "+result);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The connection is released on every path, including a null path where no request was
            // sent.
            if (conn != null) {
                conn.disconnect();
            }
        }

        return result;

    }

    public static void trustAllCertificates(){
        try {
            // null key and trust manager arguments make SSLContext use the platform defaults. Its
            // factory becomes the process-wide default for HttpsURLConnections created afterwards;
            // on any exception the previous default stays.
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext
                    .getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the platform default verifier on each call, so the check follows whatever default
     * is installed at verification time.
     */
    public static final HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };
}
