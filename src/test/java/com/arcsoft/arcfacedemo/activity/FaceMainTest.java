/*
 * Drives the plugin the way the host page does. Each test starts from a HostPage that has called
 * open, init and initFaceServer, then exercises credentials, activation, orientation settings,
 * registration through a local HTTP download, the register, recognize and animation screens, and
 * speech. Face images are synthetic bitmaps, converted to NV21 at the fixed preview size for
 * screens or served as PNG for downloads. Outcomes are read from the javascript: strings recorded
 * in page.calls, from toasts and from the Robolectric speech shadow.
 */
package com.arcsoft.arcfacedemo.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.TextView;

import com.arcsoft.arcface.util.ImageUtil;
import com.arcsoft.arcfacedemo.common.Constants;
import com.arcsoft.arcfacedemo.util.ConfigUtil;
import com.arcsoft.face.enums.DetectFaceOrientPriority;
import com.cyvevio.soft.R;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;

import io.dcloud.common.DHInterface.IWebview;

/**
 * 页面按宿主的方式调用插件的各项功能
 */
@RunWith(RobolectricTestRunner.class)
public class FaceMainTest {
    /** Robolectric 相机的默认预览尺寸 */
    private static final int WIDTH = 640, HEIGHT = 480;
    /**
     * Selectors for picture: two distinct faces and a faceless plain image.
     */
    private static final int FACE_A = 0, FACE_B = 1, BLANK = -1;
    private HostPage page;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        page = new HostPage();
        // Without allow, this init only requests a permission, so tests that need activation call
        // allow and then init again.
        page.call("open", "[\"app-id\",\"sdk-key\",\"http://localhost/\"]");
        page.call("init", "[]");
        page.call("initFaceServer", "[]");
    }

    @After
    public void tearDown() {
        // The server exists only after a restergister call.
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void openStoresTheCredentials() {
        assertEquals("app-id", Constants.APP_ID);
        assertEquals("sdk-key", Constants.SDK_KEY);
        assertEquals("http://localhost/", Constants.urlPublic);
    }

    @Test
    public void initWithoutPermissionOnlyRequestsIt() throws Exception {
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE},
                shadowOf(page.activity).getLastRequestedPermission().requestedPermissions);
        // idleUntil returns false when nothing appears within the limit.
        assertFalse(HostPage.idleUntil(() -> ShadowToast.shownToastCount() > 0, 300));
    }

    @Test
    public void refusedActivationToastsTheFailure() throws Exception {
        page.allow();
        page.call("init", "[]");
        // Activation with the test credentials fails, which must show the active_failed toast.
        assertTrue(HostPage.idleUntil(() -> ShadowToast.shownToastCount() > 0, 5000));
        assertEquals(page.activity.getString(R.string.active_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setFtOrientIsReadBackByTheEngineSettings() throws Exception {
        // Each pair is an argument and the orientation it must store; an angle other than 0, 90,
        // 180 or 270 falls back to all orientations.
        String[][] cases = {{"0", "ASF_OP_0_ONLY"}, {"90", "ASF_OP_90_ONLY"}, {"180", "ASF_OP_180_ONLY"},
                {"270", "ASF_OP_270_ONLY"}, {"45", "ASF_OP_ALL_OUT"}};
        for (String[] orient : cases) {
            page.call("setFtOrient", "[\"" + orient[0] + "\"]");
            assertEquals(DetectFaceOrientPriority.valueOf(orient[1]), ConfigUtil.getFtOrient(page.activity));
        }
    }

    @Test
    public void initFaceServerWorksAsThePagesFirstCall() throws Exception {
        // Clears the stored global context so that initFaceServer runs as if it were the page's
        // first call; the test passes if no exception escapes.
        clearStatic("global_context");
        page.call("initFaceServer", "[]");
    }

    @Test
    public void restergisterServiceRegistersTheDownloadedFace() throws Exception {
        // Mode 0 registers and echoes the name field, while a faceless image answers with status
        // 1.
        assertEquals(reply("{\"status\":\"0\",\"username\":\"zhangsan\",\"name\":\"1001\"}"),
                restergister(FACE_A, "zhangsan", "0", "1001"));
        assertEquals(reply("{\"status\":\"1\",\"username\":\"nobody\",\"name\":\"1002\"}"),
                restergister(BLANK, "nobody", "0", "1002"));
        // 人脸库中没有匹配时才注册
        assertEquals(reply("0"), restergister(FACE_B, "lisi", "1", "1003"));
        // Mode 1 with a face that is already in the library gets no callback at all.
        assertNull(restergister(FACE_A, "wangwu", "1", "1004"));
        assertEquals("zhangsan", recognize(FACE_A));
        assertEquals("lisi", recognize(FACE_B));
        // Removing one name makes that face unrecognized while the other face stays recognized.
        page.call("clearFace", "[\"zhangsan\"]");
        assertNull(recognize(FACE_A));
    }

    @Test
    public void olderPluginRegistersOnlyAFaceNotInTheLibrary() throws Exception {
        // The FaceMain class in the com.arcsoft.arcface.activity package shares the same library,
        // so it also refuses a face already registered through page.plugin.
        com.arcsoft.arcface.activity.FaceMain older = new com.arcsoft.arcface.activity.FaceMain();
        restergister(FACE_A, "zhangsan", "0", "1001");
        assertEquals(reply("0"), restergister(older, FACE_B, "lisi", "1", "1002"));
        assertNull(restergister(older, FACE_A, "wangwu", "1", "1003"));
        assertEquals("lisi", recognize(FACE_B));
        page.call("clearFace", "[\"zhangsan\"]");
        assertNull(recognize(FACE_A));
    }

    @Test
    public void clearFaceAndClearDataRemoveFaces() throws Exception {
        restergister(FACE_A, "zhangsan", "0", "1001");
        restergister(FACE_B, "lisi", "0", "1002");
        // The names are comma-separated, and the unregistered one has no effect.
        page.call("clearFace", "[\"zhangsan,wangwu\"]");
        assertNull(recognize(FACE_A));
        assertEquals("lisi", recognize(FACE_B));
        page.call("clearData", "[]");
        assertNull(recognize(FACE_B));
    }

    @Test
    public void registerScreenRegistersTheFrameUnderTheTypedName() throws Exception {
        // registerCyvevio pre-fills the name field; debugFun then opens the same screen with an
        // empty name.
        page.call("registerCyvevio", "[\"007\"]");
        assertEquals("007", ((EditText) page.openedScreen().findViewById(R.id.et_name)).getText().toString());

        page.call("debugFun", "[]");
        SingleregisterActivity screen = (SingleregisterActivity) page.openedScreen();
        screen.onPreviewFrame(frame(FACE_A), null);
        screen.findViewById(R.id.btn_register).performClick();
        assertEquals(page.activity.getString(R.string.name_empty), ShadowToast.getTextOfLatestToast());

        ((EditText) screen.findViewById(R.id.et_name)).setText("zhaoliu");
        // A faceless frame fails registration without any page callback.
        screen.onPreviewFrame(frame(BLANK), null);
        screen.findViewById(R.id.btn_register).performClick();
        assertEquals(page.activity.getString(R.string.register_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(page.calls.isEmpty());

        screen.onPreviewFrame(frame(FACE_A), null);
        screen.findViewById(R.id.btn_register).performClick();
        // Success sends a reply, closes the screen and makes the face recognizable.
        assertEquals(reply("{\"status\":\"0\",\"username\":\"zhaoliu\"}"), page.calls.get(0));
        assertTrue(screen.isFinishing());
        assertEquals("zhaoliu", recognize(FACE_A));
    }

    @Test
    public void recognizeScreenAnnouncesEachRegisteredFaceOnce() throws Exception {
        restergister(FACE_A, "zhangsan", "0", "1001");
        page.call("recognizeMore", "[\"F01\",\"S01\",\"1\",\"前门\",\"x\",\"2\"]");
        RecognizeActivity screen = (RecognizeActivity) page.openedScreen();
        assertEquals("前门", screen.getTitle().toString());
        int before = page.calls.size();
        // The unregistered face yields nothing and the second identical frame is ignored, so
        // exactly one callback arrives.
        screen.onPreviewFrame(frame(FACE_B), null);
        screen.onPreviewFrame(frame(FACE_A), null);
        screen.onPreviewFrame(frame(FACE_A), null);
        assertEquals(before + 1, page.calls.size());
        assertEquals(reply("{\"username\":\"zhangsan\",\"facCode\":\"F01\",\"sessionId\":\"S01\","
                + "\"setattendance\":\"1\",\"facCodeName\":\"前门\",\"status\":\"2\"}", "recognizeLoop"), page.calls.get(before));
        // The name is spoken once and shown once in tv_result.
        assertEquals("zhangsan", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        assertEquals("zhangsan\n", ((TextView) screen.findViewById(R.id.tv_result)).getText().toString());
    }

    @Test
    public void startAutoSpeaksTheText() throws Exception {
        // 页面在 recognizeMore 之前调用 startAuto
        clearStatic("textToSpeech");
        // startAuto runs here with the speech field cleared, so it has to create its own speech
        // engine without a prior recognizeMore.
        page.call("startAuto", "[\"请稍候\"]");
        assertEquals("请稍候", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        // After recognizeMore, startAuto must still speak through whatever engine is current.
        page.call("recognizeMore", "[\"F01\",\"S01\",\"1\",\"前门\",\"\",\"2\"]");
        page.call("startAuto", "[\"请打卡\"]");
        assertEquals("请打卡", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    }

    @Test
    public void startAnimationOpensTheAnimatedScreen() throws Exception {
        page.call("startAnimation", "[]");
        AnimationActivity screen = (AnimationActivity) page.openedScreen();
        // The screen starts its rotation in onCreate, so the view already holds an animation.
        assertNotNull(screen.findViewById(R.id.iv_animation).getAnimation());
    }

    /**
     * 深色背景上的浅色人脸：FACE_A 两眼一嘴，FACE_B 一条横带；BLANK 为纯色图
     */
    private static Bitmap picture(int face, int width, int height) {
        // For 640x480, the light face area covers x from 193 to 447 and y from 73 to 407. At the
        // center (0.5, 0.5), FACE_B falls in its dark band while FACE_A shows plain skin.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                float u = (float) x / width, v = (float) y / height;
                boolean skin = face != BLANK && u > 0.3f && u < 0.7f && v > 0.15f && v < 0.85f;
                boolean mark = face == FACE_A
                        ? v > 0.3f && v < 0.4f && (u > 0.36f && u < 0.46f || u > 0.54f && u < 0.64f)
                        || v > 0.65f && v < 0.72f && u > 0.4f && u < 0.6f
                        : v > 0.45f && v < 0.55f;
                pixels[y * width + x] = !skin ? 0xff303030 : mark ? 0xff402020 : 0xffe0c0a0;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * 回到宿主刚加载插件时的状态
     */
    private static void clearStatic(String name) throws Exception {
        // Uses reflection to find a static field of FaceMain by name and sets it to null; an
        // unknown name throws NoSuchFieldException.
        Field field = FaceMain.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    private static byte[] frame(int face) {
        // Produces NV21 at the fixed preview size, as the screens expect.
        return ImageUtil.bitmapToNv21(picture(face, WIDTH, HEIGHT), WIDTH, HEIGHT);
    }

    private static String reply(String json) {
        return reply(json, "restergisterLoop");
    }

    private static String reply(String json, String method) {
        // reply("0") gives javascript:if(restergisterLoop){restergisterLoop('0')}.
        return "javascript:if(" + method + "){" + method + "('" + json + "')}";
    }

    private String restergister(int face, String name, String mode, String echo) throws Exception {
        return restergister(page.plugin, face, name, mode, echo);
    }

    /**
     * 页面让插件下载一张图片（宽高不是 4 的倍数）注册，返回页面收到的回调，3 秒内没有时为 null
     */
    private String restergister(Object plugin, int face, String name, String mode, String echo) throws Exception {
        // The server is created once per test on a free port chosen by the system and is stopped
        // in tearDown.
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture(face, 322, 243).compress(Bitmap.CompressFormat.PNG, 100, png);
        // There is one context per name, and HttpServer rejects a second context with the same
        // path, so each name can be downloaded only once per test.
        server.createContext("/" + name + ".png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            png.writeTo(exchange.getResponseBody());
            exchange.close();
        });
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name + ".png";
        int before = page.calls.size();
        // Invoked by reflection so that either FaceMain class can be driven with the same
        // arguments: URL, name, mode and echo value.
        plugin.getClass().getMethod("restergisterService", IWebview.class, JSONArray.class)
                .invoke(plugin, page, new JSONArray("[\"" + url + "\",\"" + name + "\",\"" + mode + "\",\"" + echo + "\"]"));
        // Returns the first call recorded after the invocation, or null if none arrives within
        // 3000.
        return HostPage.idleUntil(() -> page.calls.size() > before, 3000) ? page.calls.get(before) : null;
    }

    /**
     * 打开识别页面送入一帧，返回识别出的名字
     */
    private String recognize(int face) throws Exception {
        // Each call opens a fresh screen, so that screen's set of announced names starts empty.
        page.call("recognizeMore", "[\"F01\",\"S01\",\"1\",\"前门\",\"\",\"2\"]");
        int before = page.calls.size();
        ((RecognizeActivity) page.openedScreen()).onPreviewFrame(frame(face), null);
        if (page.calls.size() == before) {
            return null;
        }
        String call = page.calls.get(before);
        // Cuts the name out of the reply, from after the 12 characters of "username":" up to the
        // next ", so ..."username":"abc","facCode"... yields abc.
        return call.substring(call.indexOf("\"username\":\"") + 12, call.indexOf("\",", call.indexOf("\"username\"")));
    }
}
