/*
 * Registration screen. Frames only replace the latest buffer, and the register button enrolls that
 * buffer under the typed name through FaceServer, then reports to the page and closes.
 */
package com.arcsoft.arcfacedemo.activity;

import android.hardware.Camera;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.arcsoft.arcfacedemo.faceserver.FaceServer;
import com.cyvevio.soft.R;

import org.json.JSONObject;

/**
 * 单人注册：输入姓名（页面传入的工号时自动填入），用当前预览帧中的人脸注册
 */
public class SingleregisterActivity extends BaseCameraActivity {
    private EditText etName;
    /**
     * 最近一帧预览数据
     */
    private byte[] nv21;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_singleregister);
        FaceServer.getInstance().init(this);
        etName = findViewById(R.id.et_name);
        // The name is pre-filled from the workNo extra, so registerCyvevio with ["007"] shows 007.
        etName.setText(getIntent().getStringExtra("workNo"));
        findViewById(R.id.btn_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        nv21 = data;
    }

    private void register() {
        String name = etName.getText().toString().trim();
        if (name.isEmpty()) {
            Toast.makeText(this, R.string.name_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // If there is no frame yet or no face is found, the failure toast is shown and no page
        // callback is made.
        if (nv21 == null || !FaceServer.getInstance().register(this, nv21, previewSize.width, previewSize.height, name)) {
            Toast.makeText(this, R.string.register_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        // quote escapes the name into a JSON string, so the page gets
        // {"status":"0","username":"..."} through restergisterLoop.
        FaceMain.sendjs("restergisterLoop", "{\"status\":\"0\",\"username\":" + JSONObject.quote(name) + "}");
        Toast.makeText(this, R.string.register_success, Toast.LENGTH_SHORT).show();
        // The screen closes only after a successful registration.
        finish();
    }
}
