package com.wellebex;

import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.plugin.ClassManager;
import com.wellebex.plugin.ClassUtil;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Calls a JS API action as the bridges do and collects its answers ({resultCode, resultMessage, data}). */
public class JsApi implements IPluginCallback {
    public final List<JSONObject> answers = new CopyOnWriteArrayList<>();

    @Override
    public void onSuccessed(JSONObject result) {
        answers.add(result);
    }

    @Override
    public void onFailed(JSONObject result) {
        answers.add(result);
    }

    /** Runs the action with params (JSON text) and returns its answer once it has come. */
    public JSONObject call(String action, String params) throws Exception {
        int before = answers.size();
        Object plugin = ClassManager.newInstance(ClassManager.getClass(ClassUtil.getClassFromName(action)));
        ClassManager.invoke(plugin, "setPluginCallback", new Object[]{this}, new Class[]{IPluginCallback.class});
        Object done = ClassManager.invoke(plugin, action.substring(action.lastIndexOf('.') + 1), new Object[]{new JSONObject(params)}, new Class[]{JSONObject.class});
        if (done == null) throw new AssertionError("not found: " + action);
        return await(before + 1);
    }

    /** Idles the main looper until there are n answers (5 s at most); returns the last. */
    public JSONObject await(int n) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; answers.size() < n && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
        if (answers.size() < n) throw new AssertionError("no answer");
        return answers.get(answers.size() - 1);
    }
}
