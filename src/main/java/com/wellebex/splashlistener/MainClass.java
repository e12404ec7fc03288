/*
 * Sets up a splash screen's lifecycle hooks. Before creation it assigns the two static key parts
 * used by Encrypt3Des. After creation it reads a bundled JSON asset of server settings and passes
 * four URL values to Consts.setServerUrls, using a built-in default for each key the file lacks.
 * Both destroy hooks do nothing.
 */
package com.wellebex.splashlistener;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonStreamParser;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.Encrypt3Des;
import com.wellebex.gmubase.widget.CommonSplashActivity;
import com.wellebex.lightview.base.constant.Consts;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class MainClass implements CommonSplashActivity.ISplashListener{
    @Override
    public void beforeCreate() {
        Encrypt3Des.sEncryptKey1 = "KEYPART1";
        Encrypt3Des.sEncryptKey2 = "KEYPART2";
    }

    @Override
    public void afterCreate() {
        InputStream is = null;
        try {
            is = HybridCore.getInstance().getContext().getAssets().open("www/qinglight_servers.json");
            JsonStreamParser parser = new JsonStreamParser(new InputStreamReader(is));
            // Only the first top-level JSON value is read. An empty asset makes next() throw, and
            // a non-object value makes getAsJsonObject throw. Both are caught below, so Consts is
            // then not updated at all.
            JsonElement serverElement = parser.next();
            JsonObject serverJson = serverElement.getAsJsonObject();
            String serverPath = "http://l1.platform.example/";
            String loginUrl = "http://app1.apps.example/index.html";
            String userCookieServerDomain = ".platform.example";
            String basicAppUrl = "https://app2.apps.example";

            if (null != serverJson) {
                // Each key overrides its own default independently. If any present value is not a
                // JSON primitive, getAsString throws and all four settings are abandoned.
                if (serverJson.has("basic_server_path")) {
                    serverPath = serverJson.get("basic_server_path").getAsString();
                }
                if (serverJson.has("login_url")) {
                    loginUrl = serverJson.get("login_url").getAsString();
                }
                if (serverJson.has("user_cookie_server_domain")) {
                    userCookieServerDomain = serverJson.get("user_cookie_server_domain").getAsString();
                }
                if (serverJson.has("basic_app_url")) {
                    basicAppUrl = serverJson.get("basic_app_url").getAsString();
                }
            }
            // Runs only when the whole asset parsed cleanly, so a partly bad file leaves earlier
            // Consts values in place.
            Consts.setServerUrls(serverPath, loginUrl, userCookieServerDomain, basicAppUrl);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The asset stream is closed on both the success and failure paths.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void beforeDestroy() {

    }

    @Override
    public void afterDestroy() {

    }
}
