/*
 * Exposes preview and log-storage operations to JavaScript. Each method reads its JSON params,
 * calls AppPreviewManager or the storage manager obtained from HybridCore, and answers through the
 * shared plugin callback. Replies use code "10001" when a required previewId is missing and
 * "10004" when the storage manager is absent or anything throws, so no exception reaches the
 * caller. The callback is a static field, so setPluginCallback must run before any call that
 * should be answered. The last instance to set it decides where the replies of every instance go.
 */
package com.wellebex.lightview.JSAPI;

import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.SharedPreferencesManager;
import com.wellebex.lightview.apppreview.AppPreviewManager;
import com.wellebex.lightview.base.util.ToolUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class LightJSAPI {

    /**
     * Static, so it is shared by every instance even though it is set through an instance method.
     * The methods that null-check it still do their work while it is unset but send no reply.
     */
    private static IPluginCallback pluginCallback;

    public void setPluginCallback(IPluginCallback pluginCallback) {
        this.pluginCallback = pluginCallback;
    }

    /**
     * 扫码预览: the scanned code's JSON {type, appId, previewUrl, debugServer, inputParams}
     */
    public void startPreview(JSONObject params) {
        // AppPreviewManager.init runs on every request. Then startPreview receives the scanned
        // params together with the shared callback, which answers the caller.
        AppPreviewManager.init();
        AppPreviewManager.startPreview(params, pluginCallback);
    }

    /**
     * 获取所有运行时日志列表
     */
    public void getAllLogGroups(JSONObject params) {
        try {
            if (HybridCore.getLightStorageManager() != null) {
                // The storage result is cast to JSONArray. If it has any other type, the
                // ClassCastException lands in the catch below and becomes a 10004 reply.
                JSONArray obj = (JSONArray) HybridCore.getLightStorageManager().getAllLogGroup();
                if (pluginCallback != null) {
                    pluginCallback.sendSuccessInfoJavascript(obj);
                }
            } else {
                if (pluginCallback != null) {
                    pluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:LightStorageManager is null");
                }
            }
        } catch (Exception e) {
            if (pluginCallback != null) {
                pluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
            }
        }
    }

    /**
     * 获取该运行时日志组下的各条日志列表
     */
    public void getLogsByGroupId2(JSONObject params) {
        try {
            // Only the key's presence is checked, so a value such as "" still goes on to the
            // storage lookup.
            if (params != null && params.has("previewId")) {

                String previewId = params.optString("previewId");
                Log.e("test", previewId);
                if (HybridCore.getLightStorageManager() != null) {
                    // Looks up the entries of the single group named by previewId and returns the
                    // array unchanged in the success reply.
                    JSONArray logRecord = (JSONArray) HybridCore.getLightStorageManager().getLogsByGroupId(previewId);
                    Log.e("test", logRecord.toString());
                    if (pluginCallback != null) {
                        pluginCallback.sendSuccessInfoJavascript(logRecord);
                    }
                } else {
                    if (pluginCallback != null) {
                        pluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:LightStorageManager is null");
                    }
                }
            } else {
                if (pluginCallback != null) {
                    pluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[previewId]");
                }
            }
        } catch (Exception e) {
            if (pluginCallback != null) {
                pluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
            }
        }

    }

    /**
     * 删除运行时日志列表
     */
    public void deleteLogGroups(JSONObject params) {
        try {
            if (params != null && params.has("previewId")) {
                // Here previewId must be a JSON array of ids, not a string. For
                // {"previewId":"abc"}, getJSONArray throws and the caller gets 10004. For
                // {"previewId":["a","b"]}, group a is deleted, then group b.
                JSONArray previewIds = params.getJSONArray("previewId");
                Log.e("test", previewIds.toString());
                // An empty array also falls to the else branch, so [] produces the 10004 reply
                // rather than success.
                if (HybridCore.getLightStorageManager() != null && previewIds.length() > 0) {
                    // Groups are deleted one at a time. If a deletion throws partway, the groups
                    // already deleted stay deleted and the catch sends 10004.
                    for (int i = 0; i < previewIds.length(); i++) {
                        String item = previewIds.getString(i);
                        HybridCore.getLightStorageManager().deleteLogGroup(item);
                    }
                    if (pluginCallback != null) {
                        // The success reply carries an empty object because there is no data to
                        // return.
                        pluginCallback.sendSuccessInfoJavascript(new JSONObject());
                    }
                } else {
                    if (pluginCallback != null) {
                        pluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:LightStorageManager is null");
                    }
                }
            } else {
                if (pluginCallback != null) {
                    pluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[previewId]");
                }
            }
        } catch (Exception e) {
            if (pluginCallback != null) {
                pluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
            }
        }

    }

    /**
     * 删除所有运行时日志列表
     */
    public void deleteAllLogGroups(JSONObject params) {
        try {
            if (HybridCore.getLightStorageManager() != null) {
                // Clears every group in one storage call; the reply is an empty object when it
                // succeeds.
                HybridCore.getLightStorageManager().deleteAllLogGroup();
                if (pluginCallback != null) {
                    pluginCallback.sendSuccessInfoJavascript(new JSONObject());
                }
            } else {
                if (pluginCallback != null) {
                    pluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:LightStorageManager is null");
                }
            }
        } catch (Exception e) {
            if (pluginCallback != null) {
                pluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
            }
        }
    }

    /**
     * 获取性能监控时效性指标
     */
    public void getPerformanceInfo(JSONObject params) {
        try {
            // Collects the network environment and the last stored runtime metrics into one object
            // with the keys userAgent, networkType, ip, cpu, pss and fps.
            JSONObject res = new JSONObject();
            FragmentActivity activity = HybridCore.getInstance().getPageManager().getCurrentActivity();
            //-----网络状况
            String ua = SharedPreferencesManager.getStringPreferenceSaveValue("light_current_ua");
            // The user agent is read from the shared preference key light_current_ua.
            res.put("userAgent", ua);

            // Network type is read using the current page activity as the context.
            String net = ToolUtil.getNetworkType(activity);
            String ip = ToolUtil.getLocalIpAddress();
            res.put("networkType", net);
            res.put("ip", ip);

            //获取上一轮的性能指标数据
            int cpu = 0;
            // cpu, pss and fps stay 0 when there is no storage manager or the last runtime is not
            // a JSONObject, so those keys are still present in the reply.
            int pss = 0;
            double fps = 0;
            if (HybridCore.getLightStorageManager() != null) {
                Object obj = HybridCore.getLightStorageManager().getLastRuntime();
                // optInt gives 0 for a missing key. optDouble would give NaN, which JSONObject.put
                // rejects, so it is given 0 as its fallback.
                if (obj != null && obj instanceof JSONObject) {
                    JSONObject obj2 = (JSONObject) obj;
                    cpu = obj2.optInt("cpu");
                    fps = obj2.optDouble("fps", 0);
                    pss = obj2.optInt("pss");
                }
            }

            res.put("cpu", cpu);
            res.put("pss", pss);
            res.put("fps", fps);

            pluginCallback.sendSuccessInfoJavascript(res);
        } catch (Exception e) {
            e.printStackTrace();
            pluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
        }

    }

    /**
     * 获取该运行时日志组下的各条日志列表（时效性各项指标数据）
     */
    public void getRuntimesByGroupId2(JSONObject params) {
        try {
            if (params != null && params.has("previewId")) {

                String previewId = params.optString("previewId");
                if (HybridCore.getLightStorageManager() != null) {
                    // Follows the same flow as getLogsByGroupId2, but reads the group's runtime
                    // metric records instead of its log entries.
                    JSONArray logRecord = (JSONArray) HybridCore.getLightStorageManager().getRuntimesByGroupId(previewId);
                    if (pluginCallback != null) {
                        pluginCallback.sendSuccessInfoJavascript(logRecord);
                    }
                } else {
                    if (pluginCallback != null) {
                        pluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:LightStorageManager is null");
                    }
                }
            } else {
                if (pluginCallback != null) {
                    pluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[previewId]");
                }
            }
        } catch (Exception e) {
            if (pluginCallback != null) {
                pluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
            }
        }
    }
}
