package com.wellebex.setting.activity;

import android.content.Context;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wellebex.business.base.AbstractBaseActivity;
import com.wellebex.common.config.HsConfiguration;
import com.wellebex.common.config.ParamConfig;
import com.wellebex.common.network.HsHandler;
import com.wellebex.common.network.RequestAPI;
import com.wellebex.common.utils.Tool;
import com.wellebex.setting.R;

/**
 * 关于
 */
public class About extends AbstractBaseActivity {

    /**
     * 行情版本号，行情服务器地址各规格站点
     */
    static String tradeSiteInfo = "";
    /**
     * Static, so both site strings outlive the activity; they start empty and are replaced only by
     * a successful site response.
     */
    static String quoteSiteInfo = "";


    TextView tradeSiteView ;
    TextView quoteSiteView ;
    private TextView productVersionView;
    private TextView clientVersionView;
    private TextView copyrightView;
    private TextView aboutView;
    /**
     * 客户端版本号
     */
    private String clientVersion;

    /**
     * 产品版本号
     */
    private String productVersion;

    /**
     * 版权所有
     */
    private String copyrightText;

    private String aboutText;

    /**
     * 区分是否需要重新请求远程version
     */
    private static boolean needRequestVersion = true;

    /**
     * Both states start at -1; a successful response sets its state to 2 and the error callback
     * sets a value of 1.
     */
    int quoteSiteState = -1; // 行情站点config状态
    int tradeSiteState = -1; // 交易站点config状态
    HsHandler handler = new HsHandler (){
        @Override
        public void onHsMessage(Message msg) {
            switch (msg.what) {
                case NetWorkConstant.HSN_REQUEST_TYPE_WEB_INFO:
                    // The response is read by key and each "&" becomes a line break, so a value
                    // "a&b" shows on two lines.
                    quoteSiteInfo = Tool.getStringByKey(((ConfigInfo) msg.obj), "quote_site_info");
                    quoteSiteInfo = quoteSiteInfo.replace("&", "\n");
                    quoteSiteState = 2;
                    quoteSiteView.setText("当前行情站点信息：" + quoteSiteInfo);
                    resetRequestFlag();
                    break;
                case NetWorkConstant.HSN_REQUEST_TYPE_QUOTE_SITE:
                    tradeSiteInfo = Tool.getStringByKey(((ConfigInfo) msg.obj), "trade_site_info");
                    tradeSiteInfo = tradeSiteInfo.replace("&", "\n");
                    tradeSiteState = 2;
                    tradeSiteView.setText("当前交易站点信息：" + tradeSiteInfo);
                    resetRequestFlag();
                    break;
            }
        }

        @Override
        public void onHsError(Message msg) {
            switch (msg.what) {
                case NetWorkConstant.HSN_REQUEST_TYPE_WEB_INFO:
                    quoteSiteState = 1;
                case NetWorkConstant.HSN_REQUEST_TYPE_QUOTE_SITE:
                    tradeSiteState = 1;
            }
            // Runs after every error callback, whatever the request type.
            resetRequestFlag();

        }
    };

    @Override
    public CharSequence getCustomeTitle() {
        return "版权所有";
    }

    @Override
    protected void onWellebexInitPage() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        productVersionView = (TextView) findViewById(R.id.help_product_version_tx);
        tradeSiteView = (TextView) findViewById(R.id.help_server_app_version_tx);
        quoteSiteView = (TextView) findViewById(R.id.help_server_version_tx);


        ParamConfig platform = HsConfiguration.getInstance().getParamConfig();

        if(!platform.isEnabled("setting_tradesite_show"))
            tradeSiteView.setVisibility(View.GONE);

        if(!platform.isEnabled("setting_quotesite_show"))
            quoteSiteView.setVisibility(View.GONE);

        // Hidden no matter what config says; bindVersionInfo still sets its text.
        productVersionView.setVisibility(View.GONE);

        clientVersionView = (TextView) findViewById(R.id.help_client_version_tx);
        copyrightView = (TextView) findViewById(R.id.help_all_rights_reserved_tx);
        aboutView = (TextView) findViewById(R.id.help_about_tx);

        // Order matters: bindVersionInfo writes the fields loaded here, and before loading they
        // are null, which string concatenation would show as "null".
        loadVersionInfo();
        bindVersionInfo();
    }

    @Override
    protected void onSetContentView(Context context, ViewGroup group) {
        View.inflate(context, R.layout.about, getMainLayout());
    }


    /**
     * 将获取到的Version信息显示在页面上。
     */
    private void bindVersionInfo() {
        // 产品版本号
        productVersionView.setText("产品版本号：" + productVersion);

        // 行情站点
        quoteSiteView.setText("当前行情站点信息：" + quoteSiteInfo);

        // 交易站点
        tradeSiteView.setText("当前交易站点信息：" + tradeSiteInfo);

        // 客户端版本号
        clientVersionView.setText("客户端版本号: " + clientVersion);

        // 版权所有
        copyrightView.setText("版权所有: " + copyrightText);

        aboutView.setText(aboutText);
    }

    private void loadVersionInfo() {
        // 客户端版本号
        clientVersion = "6.2.4.1";

        // 产品版本号
        productVersion = HsConfiguration.getInstance().getParamConfig().getConfig("version_client");

        // 版权所有
        copyrightText = HsConfiguration.getInstance().getParamConfig().getConfig("copyright_possess_company");

        aboutText = HsConfiguration.getInstance().getParamConfig().getConfig("about");

        // The flag is static, so once it is cleared no later instance sends the site request, and
        // the views keep showing the stored static strings.
        if (needRequestVersion) {
            RequestAPI.requestSiteInfo(handler);
        }
    }

    final void resetRequestFlag() {
        // needRequestVersion is cleared only when both state fields still hold -1.
        if( quoteSiteState == -1 && tradeSiteState == -1)
        {
            needRequestVersion = false;
        }
    }

}
