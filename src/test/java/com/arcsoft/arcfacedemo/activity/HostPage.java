/*
 * Test host that plays the DCloud runtime for the FaceMain plug-in: one Robolectric activity
 * serves as the context, app and frame of a single page, and the page's own methods hand it to the
 * plug-in. `call` invokes a plug-in method by reflection, and every URL the plug-in loads back,
 * such as its javascript: callbacks, is recorded in `calls`, in order, before it reaches a real
 * WebView. A test grants permissions with `allow`, invokes a method with `call`, then pumps the
 * main looper with `idleUntil` until `calls` or `openedScreen` shows the expected result.
 */
package com.arcsoft.arcfacedemo.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONArray;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.IFrameView;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.adapter.util.AndroidResources;

/**
 * 宿主的角色：一个带 WebView 的页面，按方法名调用插件 FaceMain，并记下页面收到的 javascript: 调用
 */
public class HostPage implements IWebview, IFrameView, IApp {
    /**
     * Field initializers run in order before the constructor body, so the activity already exists
     * when the WebView below and the constructor use it.
     */
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final FaceMain plugin = new FaceMain();
    public final List<String> calls = new ArrayList<>();
    private final WebView webView = new WebView(activity);

    public HostPage() {
        // Must run before any plug-in call; AndroidResources.getString dereferences this stored
        // context.
        AndroidResources.init(activity.getApplicationContext());
    }

    /**
     * 页面执行 plus.bridge.exec("FaceMain", method, args)
     */
    public void call(String method, String args) throws Exception {
        // getMethod needs a public method taking exactly (IWebview, JSONArray): a misspelled name
        // throws NoSuchMethodException, and an exception from the plug-in arrives wrapped in
        // InvocationTargetException. `args` must be JSON array text such as "[]", otherwise
        // JSONException.
        FaceMain.class.getMethod(method, IWebview.class, JSONArray.class).invoke(plugin, this, new JSONArray(args));
    }

    /**
     * 用户允许清单中的全部权限
     */
    public void allow() throws PackageManager.NameNotFoundException {
        shadowOf(activity.getApplication()).grantPermissions(activity.getPackageManager()
                .getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    /**
     * 插件最近打开的页面，没有时为 null
     */
    public Activity openedScreen() throws ClassNotFoundException {
        // getNextStartedActivity consumes the intent, so each started screen is returned once and
        // a second call gives the next one or null; setup drives the new activity through creation
        // to resume with that intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
    }

    /**
     * 让后台线程和主线程消息运行，直到 done 成立，最多 timeoutMillis 毫秒
     */
    public static boolean idleUntil(BooleanSupplier done, long timeoutMillis) throws InterruptedException {
        // Each round runs pending main-looper messages before checking `done`, so results posted
        // from background threads get delivered; with 1000 ms that is about 100 rounds of 10 ms. A
        // timeout of 0 returns false without checking.
        for (long end = System.currentTimeMillis() + timeoutMillis; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Context getContext() {
        return activity;
    }

    @Override
    public IFrameView obtainFrameView() {
        return this;
    }

    @Override
    public IApp obtainApp() {
        return this;
    }

    @Override
    public void loadUrl(String url) {
        // Recorded before loading, so tests read the plug-in's callbacks from `calls` whatever the
        // WebView does with the URL.
        calls.add(url);
        webView.loadUrl(url);
    }
}
