/*
 * Exposes methods that a webview page calls by name, each taking the page's webview and a JSON
 * argument array, to drive a face-recognition engine. The page can set credentials and detection
 * orientation, activate the engine online, register or match faces from image URLs, open the
 * register and recognition screens, and speak text. Most entry points store the webview in a
 * static field, and all but open store its context, which sendjs, showToast, checkPermissions and
 * the download thread read later. restergisterService downloads an image on a worker thread and
 * either registers it or searches the registered faces, then posts the outcome to wxHandler, which
 * calls the page's restergisterLoop function. Activation reads the ID and key that open copies
 * into Constants, so open has to run before init for them to be used.
 */
package com.arcsoft.arcfacedemo.activity;

import android.Manifest;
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

import com.arcsoft.arcfacedemo.common.Constants;
import com.arcsoft.arcfacedemo.faceserver.CompareResult;
import com.arcsoft.arcfacedemo.faceserver.FaceServer;
import com.arcsoft.arcfacedemo.util.ConfigUtil;
import com.arcsoft.arcfacedemo.util.face.FaceHelper;
import com.arcsoft.face.ActiveFileInfo;
import com.arcsoft.face.FaceEngine;
import com.arcsoft.face.FaceFeature;
import com.arcsoft.face.enums.DetectFaceOrientPriority;
import com.arcsoft.face.enums.RuntimeABI;
import com.arcsoft.imageutil.ArcSoftImageFormat;
import com.arcsoft.imageutil.ArcSoftImageUtil;
import com.cyvevio.soft.R;

import io.dcloud.appstream.StreamAppMainActivity;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.adapter.util.AndroidResources;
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
    //Demo所需的动态库文件
    private static final String[] LIBRARIES = new String[]{
            // 人脸相关
            "libarcsoft_face_engine.so",
            "libarcsoft_face.so",
            // 图像库相关
            "libarcsoft_image_util.so",
    };
    /**
     * Cast from the webview's context by the entry points; used to launch screens and request
     * permissions, so it must be set before activeEngine runs.
     */
    public Activity activity;
    /**
     * Static so that one speech engine is shared by every instance and by startAutoString; initTTS
     * replaces it on each call.
     */
    private static TextToSpeech textToSpeech = null; // TTS对象
    // 所需的所有权限信息
    private static final String[] NEEDED_PERMISSIONS = new String[]{
            Manifest.permission.READ_PHONE_STATE
    };
    /**
     * Request code for the permission prompt; after prompting, activeEngine returns without
     * activating, so activation happens only on a later call once the permission is granted.
     */
    private static final int ACTION_REQUEST_PERMISSIONS = 0x001;
    /**
     * Static and overwritten by almost every entry point, so sendjs, showToast, checkPermissions
     * and the registration thread use whichever context was stored last.
     */
    private static Context global_context;
    /**
     * Webview that sendjs writes into; it holds the webview from the latest call that set it, and
     * sendjs needs it to be non-null.
     */
    public static IWebview MainpWebview ;
    private FaceHelper faceHelper;
    //人脸识别服务对象类
    public FaceServer faceServer = new FaceServer();
    /**
     * Set by recognizeMore from argument 3 and forwarded to the recognition screen.
     */
    public String facCodeName="";

    private FaceEngine faceEngine = new FaceEngine();
    /**
     * Starts true; when false, activeEngine only shows a toast and does not activate.
     */
    boolean libraryExists = true;






    /**
     * Stores the webview and context, gives faceServer a fresh instance, and starts activation
     * with the window's decor view, which stays unclickable until activation reports back.
     */
    public void init(IWebview pWebview, JSONArray array){
        MainpWebview = pWebview;
        global_context = pWebview.getContext();
        pWebview.obtainFrameView().obtainApp();
        activity = (Activity)global_context;
        faceServer= new FaceServer();
        View rootview =activity.getWindow().getDecorView();
        activeEngine(rootview);
    }

    /**
     * Copies array positions 0, 1 and 2 into the static Constants fields; optString yields an
     * empty string for a missing position, so a short array overwrites the stored value with that.
     */
    public void open(IWebview pWebview, JSONArray array){
        String APP_ID = array.optString(0);
        String SDK_KEY = array.optString(1);
        String urlss = array.optString(2);
        com.arcsoft.arcfacedemo.common.Constants.APP_ID=APP_ID;
      com.arcsoft.arcfacedemo.common.Constants.SDK_KEY=SDK_KEY;
      com.arcsoft.arcfacedemo.common.Constants.urlPublic=urlss;
    };
//调试测试模块

    public void debugFun(IWebview pWebview,JSONArray array){
        MainpWebview = pWebview;
        global_context = pWebview.getContext();
        activity = (Activity)global_context;
        Intent intent = new Intent();
        intent.setClass(global_context, SingleregisterActivity.class);
        activity.startActivity(intent);
    };
    /**
     * Maps "0", "90", "180" or "270" to a single-orientation priority and saves it through
     * ConfigUtil. For example, "90" saves ASF_OP_90_ONLY, while "45" or a missing argument logs
     * and saves ASF_OP_ALL_OUT.
     */
    public void setFtOrient(IWebview pWebview,JSONArray array){
        MainpWebview = pWebview;
        global_context = pWebview.getContext();
        String ftOrient = array.optString(0);
        if(ftOrient.equals("0")){
            ConfigUtil.setFtOrient(global_context, DetectFaceOrientPriority.ASF_OP_0_ONLY);
        }else if(ftOrient.equals("90")){
            ConfigUtil.setFtOrient(global_context, DetectFaceOrientPriority.ASF_OP_90_ONLY);
        }else if(ftOrient.equals("180")){
            ConfigUtil.setFtOrient(global_context, DetectFaceOrientPriority.ASF_OP_180_ONLY);
        }else if(ftOrient.equals("270")){
            ConfigUtil.setFtOrient(global_context, DetectFaceOrientPriority.ASF_OP_270_ONLY);
        }else {
            Log.i(StreamAppMainActivity.TAG, "setFtOrient: "+DetectFaceOrientPriority.ASF_OP_ALL_OUT);
            ConfigUtil.setFtOrient(global_context, DetectFaceOrientPriority.ASF_OP_ALL_OUT);
        }

    };

    /**
     * Sets only the context and activity, not MainpWebview, before opening the animation screen.
     */
    public void startAnimation(IWebview pWebview, JSONArray array){
        global_context = pWebview.getContext();
        activity = (Activity)global_context;
        Intent intent = new Intent();
        intent.setClass(global_context, AnimationActivity.class);
        activity.startActivity(intent);
    };
    /**
     * Removes every registered face through the instance faceServer.
     */
    public void clearData(IWebview pWebview,JSONArray array){
        MainpWebview = pWebview;
        global_context = pWebview.getContext();
        faceServer.clearAllFaces(global_context);
    };
    public void initFaceServer(IWebview pWebview,JSONArray array){
        global_context = pWebview.getContext();
        faceServer.init(global_context);
    };
    /**
     * Arguments: 0 is the image URL, 1 is the name to register under, 2 is the mode ("0" means
     * register only; any other value means match first), and 3 is a name echoed back to the page.
     * Returns at once; the outcome reaches the page later through restergisterLoop.
     */
    public void restergisterService(IWebview pWebview,JSONArray array) throws Exception {
        MainpWebview = pWebview;
        global_context = pWebview.getContext();
        String imgUrl = array.optString(0);//图片地址
        try {
            String nameImg = array.optString(1);//name
            String nameImgStatus = array.optString(2);//注册状态
            String nameNo = array.optString(3);
            getBitmap(imgUrl,nameImg,nameImgStatus,nameNo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    };
    /**
     * Runs the download and the face work on a new thread, with 10 s connect and 10 s read
     * timeouts. Only an HTTP 200 response that decodes as a picture goes further; any other code or
     * content, or an IOException, sends nothing back to the page.
     */
    private void getBitmap(final String imgUrl, final  String nameImg,final  String statusMo,final  String name) {

        // Network access and face work run off the calling thread, so results are handed to
        // wxHandler rather than sent to the page from here.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    URL url = new URL(imgUrl);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    connection.connect();
                    // Any status other than 200 ends the thread with nothing posted; the finally
                    // block still disconnects.
                    if (connection.getResponseCode() == 200) {
                        InputStream in = connection.getInputStream();
                        Bitmap bitmap = BitmapFactory.decodeStream(in);
                        if (bitmap == null) {
                            return;
                        }
                        // The buffer and both engine calls use the aligned bitmap's width and
                        // height, not the original's, so the sizes passed in match the converted
                        // data.
                        Bitmap alignedBitmap = ArcSoftImageUtil.getAlignedBitmap(bitmap,true);
                        final byte[] bgr24 = ArcSoftImageUtil.createImageData(alignedBitmap.getWidth(), alignedBitmap.getHeight(), ArcSoftImageFormat.BGR24);
                        // Mode "0" registers the image directly without searching the existing
                        // faces first.
                        if(statusMo.equals("0")){
                            int transformCode = ArcSoftImageUtil.bitmapToImageData(alignedBitmap, bgr24, ArcSoftImageFormat.BGR24);
                            if (transformCode != 0) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                    }
                                });

                                return;
                            }
                            Log.i(StreamAppMainActivity.TAG, "run: "+nameImg);
                            // A true result is reported as status "0" and a false one as "1".
                            boolean status = FaceServer.getInstance().registerBgr24(global_context, bgr24, alignedBitmap.getWidth(), alignedBitmap.getHeight(),
                                    nameImg);
                            String statu ="0";
                            if(status){
                                Log.i(StreamAppMainActivity.TAG, "成功"+nameImg);
                            }else {
                                statu ="1";
                                Log.i(StreamAppMainActivity.TAG, "失败"+nameImg);
                            }
                            Message successmessage =  wxHandler.obtainMessage();
                            successmessage.what = 0;
                            // Built as a JSON string with quoted names. For example, registering
                            // "Ann" with number "E12" successfully gives
                            // {"status":"0","username":"Ann","name":"E12"}.
                            successmessage.obj = "{\"status\":\""+ statu+"\",\"username\":"+JSONObject.quote(nameImg)+",\"name\":"+JSONObject.quote(name)+"}";
                            wxHandler.sendMessage(successmessage);
                        }else {
                            ArcSoftImageUtil.bitmapToImageData(alignedBitmap, bgr24, ArcSoftImageFormat.BGR24);
                            // In the other mode, the image's feature is extracted in BGR24 and
                            // compared against the registered faces to find the closest one.
                            FaceFeature faceFeature = FaceServer.getInstance().extractFaceFeature(bgr24, alignedBitmap.getWidth(), alignedBitmap.getHeight(),
                                    FaceEngine.CP_PAF_BGR24);
                            CompareResult compareResult = FaceServer.getInstance().getTopOfFaceLib(faceFeature);
                            Message message =  wxHandler.obtainMessage();
                            message.what = 1;
                            message.obj = compareResult;
                            // With no face or no match, this image is registered and the message
                            // becomes what 0 carrying only "0" or "1". A match stays what 1.
                            if(compareResult==null){
                                boolean status = FaceServer.getInstance().registerBgr24(global_context, bgr24, alignedBitmap.getWidth(), alignedBitmap.getHeight(),
                                        nameImg);
                                String statu ="0";
                                if(!status){
                                    statu ="1";
                                }
                                message.what = 0;
                                message.obj = statu;
                            }
                            wxHandler.sendMessage(message);
                        }


                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Runs on every exit path, including the early returns for an undecodable
                    // image or a failed conversion.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }
    /**
     * Created without an explicit looper, so handleMessage runs on the looper of the thread that
     * constructed this object, not on the download thread.
     */
    private Handler wxHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // Both senders of what 0 put a String in obj: either the JSON text from the
                    // register-only path or the bare "0" or "1" from the match path.
                    String  status = (  String)msg.obj;
                    sendjs("restergisterLoop",status);
                    break;
                case 1:
                    // what 1 carries the CompareResult of a match. Nothing is sent to the page.
                default:
                    break;
            }
        }
    };
    //调用页面中的js方法
    public static void sendjs(String method,String param ){
        // 转义参数，避免破坏js单引号字符串
        String safeParam = param == null ? null : param.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
        // For example, method restergisterLoop with param "1" produces
        // javascript:if(restergisterLoop){restergisterLoop('1')}. A null param is concatenated as
        // the text null, and the if guard skips the call when the page does not define the
        // function.
        String ss = "javascript:if("+method+"){"+method+"('"+safeParam+"')}";
        MainpWebview.loadUrl(ss);
    }
    public static byte[] Bitmap2Bytes(Bitmap bm) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Encodes losslessly as PNG and returns the encoded file bytes, not raw pixels.
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }

    /**
     * Opens the single-registration screen and passes argument 0 as the workNo extra.
     */
    public void registerCyvevio(IWebview pWebview,JSONArray array){

        MainpWebview = pWebview;
        global_context = pWebview.getContext();
        pWebview.obtainFrameView().obtainApp();
        activity = (Activity)global_context;
        String imgName = array.optString(0);
        Intent intent = new Intent();
        intent.putExtra("workNo", imgName);
        intent.setClass(global_context, SingleregisterActivity.class);
        activity.startActivity(intent);

    }
    /**
     * Reads arguments 0, 1, 2, 3 and 5; position 4 is not read. Each value becomes an extra for
     * the recognition screen.
     */
    public void recognizeMore(IWebview pWebview,JSONArray array){
        MainpWebview = pWebview;
        global_context = pWebview.getContext();
        pWebview.obtainFrameView().obtainApp();
        activity = (Activity)global_context;
        String facCode = array.optString(0);
        String sessionId = array.optString(1);
        String  setattendance = array.optString(2);
        facCodeName = array.optString(3);
       String status = array.optString(5);
        Log.i(StreamAppMainActivity.TAG, "recognizeMore: "+status);
        Intent intent = new Intent();
        intent.putExtra("sessionId", sessionId);
        intent.putExtra("facCode", facCode);
        intent.putExtra("setattendance", setattendance);
        intent.putExtra("facCodeName", facCodeName);
        intent.putExtra("status", status);
        // Speech is built before the screen opens, so its asynchronous initialisation can finish
        // while the recognition screen starts.
        initTTS();
        intent.setClass(global_context, RecognizeActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Each call shuts the static engine down and builds a new one. Initialisation is asynchronous,
     * so speaking before onInit succeeds produces no speech.
     */
    private void initTTS() {
        if (textToSpeech != null) {
            // Releases the previous engine before replacing it, so repeated calls do not leave
            // several engines alive.
            textToSpeech.shutdown();
        }

        textToSpeech = new TextToSpeech(global_context, new TextToSpeech.OnInitListener() {

            @Override
            public void onInit(int status) {
                // 如果装载TTS引擎成功
                if (status == TextToSpeech.SUCCESS) {
                    textToSpeech.setPitch(1.0f);// 设置音调，值越大声音越尖（女生），值越小则变成男声,1.0是常规
                    textToSpeech.setSpeechRate(1.0f);

                    // Both languages are set only to log whether each is supported; the second
                    // call runs last, so simplified Chinese is the language requested when it is
                    // available.
                    int supported = textToSpeech.setLanguage(Locale.US);
                    int supported_ch = textToSpeech.setLanguage(Locale.SIMPLIFIED_CHINESE);

                    boolean notSupported = ((supported == TextToSpeech.LANG_MISSING_DATA)
                            || (supported == TextToSpeech.LANG_NOT_SUPPORTED));

                    boolean notSupported_zh = ((supported_ch == TextToSpeech.LANG_MISSING_DATA)
                            || (supported_ch == TextToSpeech.LANG_NOT_SUPPORTED));

                    Log.i("zhh_tts", "US支持否？--》" + notSupported + "\n" + "zh-CN支持否》--》" + notSupported_zh);

                }
            }
        });
    }
    public void  startAuto(IWebview pWebview,JSONArray array){
        MainpWebview = pWebview;
        global_context = pWebview.getContext();
        pWebview.obtainFrameView().obtainApp();
        activity = (Activity)global_context;
        // Builds the speech engine here when recognizeMore has not run initTTS yet.
        // QUEUE_FLUSH drops any utterance still queued.
        if (textToSpeech == null) {
            initTTS();
        }
        // This call sets its own rate of 1.3 each time, overriding the 1.0 set during
        // initialisation.
        textToSpeech.setPitch(1.0f);// 设置音调，值越大声音越尖（女生），值越小则变成男声,1.0是常规
        textToSpeech.setSpeechRate(1.3f);
        String message = array.optString(0);
        textToSpeech.speak(message,TextToSpeech.QUEUE_FLUSH, null);
    };
    /**
     * Static so other classes can speak; recognizeMore or startAuto must have built the engine.
     */
    public static void  startAutoString(String message){
        textToSpeech.setPitch(1.0f);// 设置音调，值越大声音越尖（女生），值越小则变成男声,1.0是常规
        textToSpeech.setSpeechRate(1.3f);
        // Uses the same static engine and 1.3 rate as startAuto, so a new message cuts off one
        // that is still playing.
        textToSpeech.speak(message,TextToSpeech.QUEUE_FLUSH, null);
    };
    public void  clearFace(IWebview pWebview,JSONArray array) {
        MainpWebview = pWebview;
        global_context = pWebview.getContext();
        String imgNames = array.optString(0);
          // Removes only the faces named by argument 0 through the instance faceServer.
          faceServer.clearFaces(global_context,imgNames);
    }

    /**
     * 激活引擎
     * @param view
     */
    public void activeEngine(final View view ) {

        // Checked before permissions, so with no library the user sees only the toast and is never
        // prompted.
        if (!libraryExists) {
            showToast(AndroidResources.getString(R.string.library_not_found));
            return;
        }
        // 激活引擎
        if (!checkPermissions(NEEDED_PERMISSIONS)) {
            ActivityCompat.requestPermissions(activity, NEEDED_PERMISSIONS, ACTION_REQUEST_PERMISSIONS);
            return;
        }
        // Blocks repeated taps while activation runs; both onNext and onError make the view
        // clickable again.
        if (view != null) {
            view.setClickable(false);
        }

        // Online activation runs on the IO scheduler, and the code it emits is handled on the main
        // thread, where the toasts and view changes happen.
        Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> emitter) {
                //获取运行库架构
                RuntimeABI runtimeABI = FaceEngine.getRuntimeABI();
                Log.i(StreamAppMainActivity.TAG, "subscribe: getRuntimeABI() "+runtimeABI);
                long start = System.currentTimeMillis();
                // Uses whatever ID and key are in Constants at that moment, normally the values
                // stored by open.
                int activeCode = FaceEngine.activeOnline(activity, com.arcsoft.arcfacedemo.common.Constants.APP_ID, com.arcsoft.arcfacedemo.common.Constants.SDK_KEY);
                Log.i(StreamAppMainActivity.TAG, "subscribe cost: " + (System.currentTimeMillis() - start));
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
                        Log.i(StreamAppMainActivity.TAG, "MERR_ASF_ALREADY_ACTIVATED: "+ 90114);
                        Log.i(StreamAppMainActivity.TAG, "激活代码------------ "+ activeCode );
                        // 0 means newly activated and 90114 means already activated, as the log
                        // line above names it. Every other code means activation failed.
                        if (activeCode == 0) {
                            showToast(AndroidResources.getString(R.string.active_success));
                        } else if (activeCode == 90114) {
                            showToast(AndroidResources.getString(R.string.already_activated));
                        } else {
                            showToast(AndroidResources.getString(R.string.active_failed));
                        }

                        if (view != null) {
                            view.setClickable(true);
                        }
                        //这里读取了绑定信息，可以将激活信息存在本地
                        ActiveFileInfo activeFileInfo=new ActiveFileInfo();
                        // Reads the stored activation details after every outcome; they are logged
                        // only when the read returns 0.
                        int res= FaceEngine.getActiveFileInfo(activity,activeFileInfo);
                        if (res == 0){
                            Log.i(StreamAppMainActivity.TAG, activeFileInfo.toString());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // An exception thrown during activation ends up here, and its message is
                        // shown as the toast text.
                        showToast(e.getMessage());
                        if (view != null) {
                            view.setClickable(true);
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });

    }
    //显示信息
    public  void showToast(String s) {
        // Uses the static context, so it shows the toast on whichever context the last entry point
        // stored.
        Toast.makeText(global_context, s, Toast.LENGTH_SHORT).show();
    }
    protected boolean checkPermissions(String[] neededPermissions) {
        // A null or empty list counts as all granted, with no system call made.
        if (neededPermissions == null || neededPermissions.length == 0) {
            return true;
        }
        boolean allGranted = true;
        for (String neededPermission : neededPermissions) {
            // The &= keeps the result false once any permission is denied. For example, one
            // granted and one denied permission gives true and then false.
            allGranted &= ContextCompat.checkSelfPermission(global_context, neededPermission) == PackageManager.PERMISSION_GRANTED;
        }
        return allGranted;
    }


}
