/*
 * Connects a web page in a DCloud IWebview to native face enrollment, face matching,
 * text-to-speech and screen launching, as a StandardFeature plugin. Each public (IWebview,
 * JSONArray) entry point stores the webview and its context in static fields, reads positional
 * string arguments, then starts an activity or works on an image. Image work runs on its own
 * thread: it downloads the picture, converts it to NV21, registers or compares it through
 * FaceServer, and posts the outcome to wxHandler, which reports back to the page through sendjs.
 * One static TextToSpeech engine is shared by the instance calls and the static startAutoString.
 */
package com.arcsoft.arcface.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.arcsoft.arcface.util.ImageUtil;
import com.arcsoft.arcfacedemo.activity.AnimationActivity;
import com.arcsoft.arcfacedemo.activity.RecognizeActivity;
import com.arcsoft.arcfacedemo.activity.SingleregisterActivity;
import com.arcsoft.arcfacedemo.faceserver.CompareResult;
import com.arcsoft.arcfacedemo.faceserver.FaceServer;
import com.arcsoft.arcfacedemo.util.ConfigUtil;
import com.arcsoft.face.FaceEngine;
import com.arcsoft.face.FaceFeature;
import com.arcsoft.face.enums.DetectFaceOrientPriority;

import io.dcloud.appstream.StreamAppMainActivity;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class FaceMain extends StandardFeature {
    /**
     * Static so that sendjs can reach the page; every entry point that sets it overwrites it, so
     * callbacks go to whichever webview called last.
     */
    public static IWebview MainpWebview;
    /**
     * Shared by the download thread, the TTS listener and the toasts; like MainpWebview, the
     * latest caller's context wins.
     */
    private static Context global_context;
    public Activity activity;
    private static TextToSpeech textToSpeech = null;
    /**
     * 所需的所有权限信息
     */
    private static final String[] NEEDED_PERMISSIONS = new String[]{Manifest.permission.READ_PHONE_STATE};

    /**
     * 权限请求码
     */
    private static final int ACTION_REQUEST_PERMISSIONS = 0x001;

    boolean libraryExists = true;

    private static final String[] LIBRARIES = new String[]{
            // 人脸相关
            "libarcsoft_face_engine.so",
            "libarcsoft_face.so",
            // 图像库相关
            "libarcsoft_image_util.so",
    };

    /**
     * Filled from the fourth argument of recognizeMore and passed on to RecognizeActivity as an
     * extra.
     */
    public String facCodeName = "";
    /**
     * The webview's context must be an Activity, because the cast below and the permission request
     * in activeEngine both need one.
     */
    public void init(IWebview pWebview, JSONArray args) {
        MainpWebview = pWebview;
        global_context = pWebview.getContext();
        pWebview.obtainFrameView().obtainApp();
        activity = (Activity) global_context;
        // Replaces the FaceServer made by the field initializer, so faces loaded into the earlier
        // instance by initFaceServer are not in this one.
        faceServer = new FaceServer();
        View views = activity.getWindow().getDecorView();
        // The decor view stays unclickable until activation reports a result code.
        activeEngine(views);
    }
    //打开功能选择页
    public void debugFun(IWebview pWebview, JSONArray args){
        MainpWebview = pWebview;
        global_context = pWebview.getContext();
        activity = (Activity) global_context;
        // No extras are set here, unlike registerCyvevio, which passes workNo to the same screen.
        Intent intent = new Intent();
        intent.setClass(global_context, SingleregisterActivity.class);
        activity.startActivity(intent);
    }
    /**
     * Stores the all-orientation detection setting under global_context, so a context must already
     * be stored; login and recognizeMore call it just before they open RecognizeActivity.
     */
    public void setFtOrient(){
        ConfigUtil.setFtOrient(global_context, DetectFaceOrientPriority.ASF_OP_ALL_OUT);
    }
    //动画测试
    public void startAnimation(IWebview pWebview, JSONArray args){
        global_context = pWebview.getContext();
        activity = (Activity) global_context;
        Intent intent = new Intent();
        intent.setClass(global_context, AnimationActivity.class);
        activity.startActivity(intent);
    }

    //清除所有缓存人脸
    public void clearData(IWebview pWebview, JSONArray args) {
        global_context = pWebview.getContext();
        faceServer.clearAllFaces(global_context);
    }
    //初始化人脸识别
    public FaceServer faceServer = new FaceServer();
    public void initFaceServer(IWebview pWebview, JSONArray args){
        global_context = pWebview.getContext();
        faceServer.init(global_context);
    }
	
	
    //注册人脸
    public void restergisterService(IWebview pWebview, JSONArray args) throws Exception {
        MainpWebview = pWebview;
        global_context = pWebview.getContext();
        final String imgUrl = args.optString(0);
        try {
            final String nameImg = args.optString(1);
            final String nameImgStatus = args.optString(2);
            final String name = args.optString(3);
            getBitmap(imgUrl, nameImg, nameImgStatus, name);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler wxHandler =new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what) {
                case 0:
                    //注册
                    String instatus = (String) msg.obj;
                    sendjs("restergisterLoop", instatus);
                    break;
                case 1:
                    //识别到使用这个（msg.obj 为 CompareResult）
                    break;
            }
        }
    };
    /**
     * Both modes share the download and decode steps; only the outcome posted to wxHandler
     * differs.
     */
    private void getBitmap(final String imgUrl, final String nameImg, final String statusMo, final String name){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Declared outside the try so that the finally block can disconnect it on every
                // exit path, including the early return.
                HttpURLConnection connection = null;
                try {
                    URL url = new URL(imgUrl);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    // Connect and read each time out after 10 seconds; the SocketTimeoutException
                    // that follows is an IOException and is caught below.
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    connection.connect();
                    // Only a 200 response that decodes as a picture is handled. Any other code or
                    // content, or an IOException, sends no message, so the page never gets its
                    // callback.
                    if (connection.getResponseCode() == 200) {
                        InputStream inputStream = connection.getInputStream();
                        // 对获取到的输入流进行操作
                        Bitmap shareBitmap = BitmapFactory.decodeStream(inputStream);
                        if (shareBitmap == null) {
                            return;
                        }
                        // Rounds each side down to a multiple of four before the NV21 conversion,
                        // e.g. 1023x767 becomes 1020x764, while 1024 stays 1024; a side under 4
                        // becomes 0.
                        final int width = shareBitmap.getWidth() % 4 != 0 ? shareBitmap.getWidth() - shareBitmap.getWidth() % 4 : shareBitmap.getWidth();
                        final int height = shareBitmap.getHeight() % 4 != 0 ? shareBitmap.getHeight() - shareBitmap.getHeight() % 4 : shareBitmap.getHeight();
                            byte[] nv21=ImageUtil.bitmapToNv21(shareBitmap, width, height);
                            // Only the exact string "0" registers directly; an empty or absent
                            // argument leads to comparison.
                            if(statusMo.equals("0")){
                              //注册
                                boolean status =faceServer.register(global_context, nv21,width,height, nameImg);
                              String codestatus="0";
                              if (status) {
                                  Log.i(StreamAppMainActivity.TAG,"成功"+nameImg);
                              } else {
                                  codestatus="1";
                                  Log.i(StreamAppMainActivity.TAG,"失败"+nameImg);
                              }
                              Message msg =wxHandler.obtainMessage();
                              msg.what = 0;
                              // JSONObject.quote escapes both names, so quotes in them cannot
                              // break the JSON text handed to the page.
                              msg.obj ="{\"status\":\""+codestatus+"\",\"username\":"+JSONObject.quote(nameImg)+",\"name\":"+JSONObject.quote(name)+"}";
                               wxHandler.sendMessage(msg);

                          }else {
                              //比对，人脸库中没有则注册
                                FaceFeature faceFeature=FaceServer.getInstance().extractFaceFeature(nv21, width, height, FaceEngine.CP_PAF_NV21);
                                CompareResult compareResult= FaceServer.getInstance().getTopOfFaceLib(faceFeature);
                                Message msg =wxHandler.obtainMessage();
                                msg.what = 1;
                                msg.obj = compareResult;
                                // A null result means no face or no match was found. Only then is
                                // the image registered, and the reply becomes what 0 with a bare "0"
                                // or "1" string instead of JSON.
                                if(compareResult == null){
                                    boolean status =faceServer.register(global_context, nv21,width,height, nameImg);
                                    String codestatus="0";
                                    if(!status){codestatus="1";}
                                    msg.what = 0;
                                    msg.obj = codestatus;
                                }
                                wxHandler.sendMessage(msg);
                          }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * PNG is lossless, so the quality value 100 has no effect on the output bytes.
     */
    public static byte[] Bitmap2Bytes(Bitmap bm) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
            return baos.toByteArray();

    }
    //登录
    public void login(IWebview pWebview, JSONArray args){
        MainpWebview = pWebview;
        global_context = pWebview.getContext();
        pWebview.obtainFrameView().obtainApp();
        activity = (Activity) global_context;
        Intent intent = new Intent();
        initTTS();
        setFtOrient();

        final  String imgUrl = args.optString(0);

        // A JSON null first argument reads back as the text "null" and opens the camera screen; an
        // empty or absent URL instead goes to getBitmap, where new URL throws a
        // MalformedURLException, which is caught there, so no callback is sent.
        if(!"null".equals(imgUrl)){
            final String nameImg = args.optString(1);
            final String nameImgStatus = args.optString(2);
            final String name = args.optString(3);
            getBitmap(imgUrl,nameImg,nameImgStatus,name);
        }else{
            intent.setClass(global_context, RecognizeActivity.class);
            activity.startActivity(intent);
        }
    }
     //注册打卡
    public void registerCyvevio(IWebview pWebview, JSONArray args){
        MainpWebview = pWebview;
        global_context = pWebview.getContext();
        pWebview.obtainFrameView().obtainApp();
        activity = (Activity) global_context;
        final String imgName = args.optString(0);
        Intent intent = new Intent();
        intent.putExtra("workNo",imgName);
        intent.setClass(global_context, SingleregisterActivity.class);
        activity.startActivity(intent);
    }
    //多人打卡
    public void recognizeMore(IWebview pWebview, JSONArray args){
        MainpWebview = pWebview;
        global_context = pWebview.getContext();
        pWebview.obtainFrameView().obtainApp();
        activity = (Activity) global_context;
        final String facCode = args.optString(0);
        final String sessionId = args.optString(1);
        final String setattendance = args.optString(2);
        facCodeName = args.optString(3);
        Intent intent = new Intent();
        intent.putExtra("sessionId",sessionId);
        intent.putExtra("facCode",facCode);
        intent.putExtra("setattendance",setattendance);
        intent.putExtra("facCodeName",facCodeName);
        initTTS();
        setFtOrient();
        intent.setClass(global_context, RecognizeActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Each call shuts the static engine down and builds a new one. Pitch, rate and language are only
     * applied once onInit runs, which happens after this method returns.
     */
    private void  initTTS(){
        if (textToSpeech != null) {
            textToSpeech.shutdown();
        }
        textToSpeech = new TextToSpeech(global_context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    textToSpeech.setPitch(1.0f);//音调，值越大声音越尖（女生），值越小则变成男声,1.0是常规
                    textToSpeech.setSpeechRate(1.0f);
                    // Both languages are set only to test support; the second call leaves
                    // Simplified Chinese as the active language.
                    int result1 = textToSpeech.setLanguage(Locale.US);
                    int result2 = textToSpeech.setLanguage(Locale.SIMPLIFIED_CHINESE);
                    boolean notSupported_zh = false, notSupported = false;
                    if (result1 == TextToSpeech.LANG_MISSING_DATA || result1 == TextToSpeech.LANG_NOT_SUPPORTED) {
                        notSupported = true;
                    }
                    if (result2 == TextToSpeech.LANG_MISSING_DATA || result2 == TextToSpeech.LANG_NOT_SUPPORTED) {
                        notSupported_zh = true;
                    }
                    // 判断是否支持语言播放
                    Log.i("zhh_tts", "US支持否？--》" + notSupported + "\n" + "zh-CN支持否》--》" + notSupported_zh);

                } else {
                    // 抛个提示
                    Toast.makeText(global_context, "数据丢失或不支持", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    /**
     * textToSpeech is created by initTTS, which login and recognizeMore call. If neither ran first,
     * this call creates it.
     */
    public void startAuto(IWebview pWebview, JSONArray args) {
        MainpWebview = pWebview;
        global_context = pWebview.getContext();
        pWebview.obtainFrameView().obtainApp();
        activity = (Activity) global_context;
        if (textToSpeech == null) {
            initTTS();
        }
        // Rate 1.3 here is faster than the 1.0 set in onInit. QUEUE_FLUSH drops anything still
        // queued, so each new message cuts off the previous one.
        textToSpeech.setPitch(1.0f);//音调，值越大声音越尖（女生），值越小则变成男声,1.0是常规
        textToSpeech.setSpeechRate(1.3f);
        final  String message = args.optString(0);
        textToSpeech.speak(message, TextToSpeech.QUEUE_FLUSH, null);

    }
    /**
     * This is static so other screens can speak through the same engine. login, recognizeMore or
     * startAuto must have created it.
     */
    public static void startAutoString(String str) {
        textToSpeech.setPitch(1.0f);//音调，值越大声音越尖（女生），值越小则变成男声,1.0是常规
        textToSpeech.setSpeechRate(1.3f);
        textToSpeech.speak(str, TextToSpeech.QUEUE_FLUSH, null);
    }
    /**
     * The first argument is passed through as given; how it names the faces to remove is up to
     * FaceServer.clearFaces.
     */
    public void clearFace(IWebview pWebview, JSONArray args) {
        MainpWebview = pWebview;
        global_context = pWebview.getContext();
        final String imgNames = args.optString(0);
        faceServer.clearFaces(global_context,imgNames);
    }
    /**
     * 激活引擎
     */
     public void activeEngine(final View view) {
        if (!checkPermissions(NEEDED_PERMISSIONS)) {
            ActivityCompat.requestPermissions(activity, NEEDED_PERMISSIONS, ACTION_REQUEST_PERMISSIONS);
            return;
        }
        if (view != null) {
            view.setClickable(false);
        }
        Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> emitter) throws Exception {
                FaceEngine faceEngine = new FaceEngine();
                // Activation runs on an io thread, and the single emitted code is handled on the
                // main thread in onNext, which is the only place the view is made clickable again.
                int activeCode = faceEngine.active(activity, "YOUR_APP_ID", "YOUR_SDK_KEY");
                emitter.onNext(activeCode);
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Integer>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Integer activeCode) {
                        // 0：激活成功；90114：已经激活
                        if (activeCode == 0) {
                            Toast.makeText(global_context, "激活成功！", Toast.LENGTH_SHORT).show();
                        } else if (activeCode == 90114) {
                            Toast.makeText(global_context, "已经激活！", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(global_context, "激活失败！", Toast.LENGTH_SHORT).show();
                        }
                        if (view != null) {
                            view.setClickable(true);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }
    /**
     * 检查权限
     */
    protected boolean checkPermissions(String[] neededPermissions) {
        if (neededPermissions == null || neededPermissions.length == 0) {
            return true;
        }
        boolean allGranted = true;
        for (String neededPermission : neededPermissions) {
            allGranted &= ContextCompat.checkSelfPermission(global_context, neededPermission) == PackageManager.PERMISSION_GRANTED;
        }
        return allGranted;
    }
    //js 回调
    public static void sendjs(String method,String param){
        // 转义参数，使其只能作为 JS 字符串字面量
        String escaped = param == null ? null : param.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
        // The function is called only if it is defined on the page. method is inserted as raw
        // script text, while param is escaped for a single-quoted literal. A null param becomes
        // the text 'null'.
        String ss ="javascript:if("+method+"){"+method+"('"+escaped+"')}";
        MainpWebview.loadUrl(ss);
    }

}
