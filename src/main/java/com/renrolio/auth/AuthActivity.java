/*
 * Activation screen that keeps the user here until the device holds a valid license. A background
 * thread retries the online check every five seconds, and onResume checks the locally stored
 * license. Scanned codes arriving over EventBus are saved as a local license through regDevice.
 * Closing the screen without a valid local license ends the whole process.
 */
package com.renrolio.auth;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.LogUtils;
import com.renrolio.idiytlibrary.R;
import com.renrolio.library.util.LicenseUtils;
import com.renrolio.library.util.MessageEvent;
import com.xuexiang.xutil.net.NetworkUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AuthActivity extends AppCompatActivity {

    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 10086;

    /**
     * 条形码扫描action
     */

    public static final String SCAN_ACTION = "scan.rcv.message";

    private TextView textView;
    private ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);
        textView = (TextView) findViewById(R.id.textView);
        imageView = (ImageView) findViewById(R.id.imageView);
        // Requested first because the local license file lives in the external storage root.
        checkStorageManagerPermission(this);
        //开启自动检测设备状态的线程
        new Thread(() -> {
            while (true) {
                LogUtils.i("自动认证工作中");
                if (NetworkUtils.isHaveInternet()) {
                    LicenseUtils.get().verifyLicense();
                    for (int i = 0; i < 10; i++) {
                        LogUtils.i("检查认证状态", i);
                        if (LicenseUtils.get().isLicenseOK()) {
                            LogUtils.i("设备远程认证通过");
                            runOnUiThread(() -> {
                                finish();
                            });
                            break;
                        }
                        SystemClock.sleep(1000);
                    }
                } else {
                    runOnUiThread(() -> {
                        textView.setText("请联网后在线激活设备");
                    });
                }
                SystemClock.sleep(5000);
            }
        }).start();
        // With an empty code regDevice never passes the "|" check, so this only shows the device
        // serial to the user.
        regDevice("");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A license already saved on the device lets the screen close at once. Registering here
        // and unregistering in onPause keeps events from reaching the screen while it is not in
        // the foreground.
        if (LicenseOfflineUtils.get().verifyLicense()) {
            textView.setText("激活成功");
            finish();
        }
        EventBus.getDefault().register(this);// 注册EventBus
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        LogUtils.i(event.getMsgCode() + "," + event.getEventObj());
        // Message code 17 carries a scanned barcode as its event object; other codes are only
        // logged. The handler already runs on the main thread.
        if (event.getMsgCode() == 17) {
            final String barcode = event.getEventObj().toString();
            LogUtils.d("BroadcastReceiver", "BroadcastReceiver barcode=" + barcode);
            runOnUiThread(() -> {
                try {
                    textView.setText(barcode);
                    if (barcode.length() > 0 && regDevice(barcode)) {
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving the screen without a valid offline license kills the app process, so the app
        // cannot be used unactivated.
        if (!LicenseOfflineUtils.get().isLicenseOK()) {
            System.exit(0);
        }
    }


    /**
     * 申请存储权限
     */
    public void checkStorageManagerPermission(Context context) {
        int readPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (readPermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE
            );
        }

        // On API 30 and above, the write permission alone does not reach the storage root, so the
        // all-files-access settings page is opened when the app lacks that access.
        if (Build.VERSION.SDK_INT >= 30) {
            //android 11之后通过访问所有文件就行特殊处理,授权
            if (!Environment.isExternalStorageManager()) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                intent.setData(uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
    }

    /**
     * 用扫码得到的授权码在本地注册设备
     */

    private boolean regDevice(String devicelicense) {
        // Expects codes shaped "<serial>|<license>". For serial ABC, scanning ABC|XYZ saves XYZ
        // and succeeds when saveLicense reports the license as verified. Any other code, including
        // one for a different serial, just shows the serial and returns false.
        String imei = LicenseUtils.getSN();
        textView.setText("" + imei);

        if (devicelicense.startsWith(imei) && devicelicense.indexOf("|") > -1) {
            String license = devicelicense.replace(imei + "|", "");
            if (LicenseOfflineUtils.get().saveLicense(imei, license)) {
                textView.setText("激活成功");
                return true;
            }
        } else {
            textView.setText(imei);
        }
        return false;
    }

}
