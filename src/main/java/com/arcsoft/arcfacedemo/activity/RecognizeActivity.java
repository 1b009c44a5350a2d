/*
 * Recognition screen. Each preview frame goes to a FaceHelper, each extracted feature is matched
 * against the shared FaceServer library, and each newly matched name is spoken, appended to
 * tv_result and sent to the page together with the intent extras. FaceServer is initialized before
 * the helper is built, so the library is loaded from disk before the first frame.
 */
package com.arcsoft.arcfacedemo.activity;

import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.arcsoft.arcface.util.face.FaceListener;
import com.arcsoft.arcfacedemo.faceserver.CompareResult;
import com.arcsoft.arcfacedemo.faceserver.FaceServer;
import com.arcsoft.arcfacedemo.util.face.FaceHelper;
import com.arcsoft.face.FaceFeature;
import com.cyvevio.soft.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

/**
 * 多人识别打卡：预览帧中识别出的每个人，本页面内播报、显示并回传页面各一次
 */
public class RecognizeActivity extends BaseCameraActivity implements FaceListener {
    private static final String TAG = "RecognizeActivity";
    /**
     * 页面传入的参数，随识别结果回传
     */
    private static final String[] EXTRAS = {"facCode", "sessionId", "setattendance", "facCodeName", "status"};
    private FaceHelper faceHelper;
    private TextView tvResult;
    /**
     * Holds the names already handled on this screen. add returns false for a repeat, so each name
     * fires at most once per screen instance.
     */
    private final Set<String> recognizedNames = new HashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recognize);
        setTitle(getIntent().getStringExtra("facCodeName"));
        tvResult = findViewById(R.id.tv_result);
        FaceServer.getInstance().init(this);
        faceHelper = new FaceHelper(this, this);
    }

    @Override
    public void onPreviewFrame(byte[] nv21, Camera camera) {
        faceHelper.onPreviewFrame(nv21, previewSize.width, previewSize.height);
    }

    @Override
    public void onFaceFeatureInfoGet(FaceFeature faceFeature, Integer requestId) {
        CompareResult compareResult = FaceServer.getInstance().getTopOfFaceLib(faceFeature);
        // A null result covers both a failed extraction (a null feature) and a best score below
        // the threshold.
        if (compareResult == null || !recognizedNames.add(compareResult.getUserName())) {
            return;
        }
        String name = compareResult.getUserName();
        Log.i(TAG, "recognized " + name + ", similar " + compareResult.getSimilar());
        FaceMain.startAutoString(name);
        tvResult.append(name + "\n");
        try {
            JSONObject result = new JSONObject().put("username", name);
            for (String extra : EXTRAS) {
                // Each extra is copied from the intent. For recognizeMore with
                // [F01,S01,1,name,x,2], the reply carries facCode F01, sessionId S01,
                // setattendance 1, facCodeName name and status 2, with no field for x.
                result.put(extra, getIntent().getStringExtra(extra));
            }
            // The page receives javascript:if(recognizeLoop){recognizeLoop('<json>')}, as
            // FaceMainTest expects.
            FaceMain.sendjs("recognizeLoop", result.toString());
        } catch (JSONException e) {
            Log.e(TAG, "onFaceFeatureInfoGet", e);
        }
    }

    @Override
    public void onFail(Exception e) {
        Log.e(TAG, "onFail: " + e.getMessage());
    }

    @Override
    protected void onDestroy() {
        faceHelper.release();
        super.onDestroy();
    }
}
