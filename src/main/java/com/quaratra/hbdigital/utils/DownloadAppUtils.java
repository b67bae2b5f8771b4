/*
 * Downloads an update APK from a given URL and installs it, showing progress in a dialog.
 * checkUpdateInfo removes an older file, then opens the dialog, which starts a background thread.
 * The thread streams the response into a file under NetConst.baseFileName, stores the percentage
 * in progress, and sends message codes to mHandler. mHandler runs on the thread that built this
 * object, where it updates the views, or dismisses the dialog and either starts the installer or
 * reports failure. The dialog's cancel button sets interceptFlag, which ends the download loop.
 */
package com.quaratra.hbdigital.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.quaratra.hbdigital.R;
import com.quaratra.hbdigital.app.MyApplication;
import com.quaratra.hbdigital.javabean.VersionUpgradeBean;
import com.quaratra.hbdigital.net.NetConst;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * APP更新下载
 */

public class DownloadAppUtils {


    private static final int DOWN_UPDATE = 1;

    private static final int DOWN_OVER = 2;
    /**
     * Failure code, sent for a non-200 response or any exception in the download thread.
     */
    private static final int INT_NOT = 9;


    /**
     * Static so the static installApk can reach it. Each new instance overwrites it.
     */
    public static Activity mContext;
    /* 下载保存路径 */
    private static final String savePath = NetConst.baseFileName + "/";
    /**
     * The app's version name is part of the file name, so each version downloads to its own file.
     */
    private static final String saveFileName = savePath + "aidraw" + MyApplication.versionname + ".apk";
    private ProgressBar mProgress;
    private TextView text_progress;

    private VersionUpgradeBean upbean;

    private TextView textvs;
    /**
     * The last percentage sent to the handler. The thread writes it and the handler reads it.
     */
    private int progress = 0;

    private Thread downLoadThread; // 下载线程

    private boolean interceptFlag = false;// 用户取消下载

    private AlertDialog dialog;

    private String downlogdurl;


    /**
     * The no-argument Handler binds to the looper of the thread that creates it, so this object
     * must be built on the main thread for the view updates to work.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DOWN_UPDATE:
                    mProgress.setProgress(progress);
                    text_progress.setText(progress + "%");

                    break;
                case DOWN_OVER:
                    dialog.dismiss();
                    installApk();
                    break;
                case INT_NOT:
                    dialog.dismiss();
                    // Removes the partial file so the next attempt starts clean.
                    FileUtils.deleteFile(saveFileName);
                    ToastUtils.showToast("网络连接失败");
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    public DownloadAppUtils(Activity context, String downlogdurl, VersionUpgradeBean upbeans) {
        this.mContext = context;
        this.downlogdurl = downlogdurl;
        this.upbean = upbeans;
        System.out.println("过来了--1");
    }

    /**
     * Must be called to start the whole flow. If a file with the current version's name already
     * exists, the whole save directory is passed to DeletFile.delete before downloading again.
     */
    public void checkUpdateInfo() {

        if (FileUtils.isFileExists(saveFileName)) {
            DeletFile.delete(savePath);

        }
        showDownloadDialog();
    }

    /**
     * 显示软件下载对话框
     */
    private void showDownloadDialog() {

        dialog = new AlertDialog.Builder(mContext).create();
        dialog.show();
        dialog.setCancelable(false);//设置点击对话框外不可以取消
        View v = View.inflate(mContext, R.layout.xiazai_two_dialog, null);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.setContentView(v);
        mProgress = (ProgressBar) v.findViewById(R.id.upprogressBar);

        text_progress = (TextView) v.findViewById(R.id.text_progress);
        text_progress.setText("0%");

        textvs = (TextView) v.findViewById(R.id.textvs);
        textvs.setText(upbean.version_name);

        ImageView tv_cancel = (ImageView) v.findViewById(R.id.tv_cancel);

        // Compares the field's string form with "true", so cancel is hidden only when that form is
        // exactly true.
        if (("" + upbean.is_must_update).equals("true")) {
            tv_cancel.setVisibility(View.GONE);//是否必须更新，GONE为则不让他取消
        } else {
            tv_cancel.setVisibility(View.VISIBLE);//是否必须更新，GONE为则不让他取消
        }
        //取消更新

        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 设置取消状态

                FileUtils.deleteFile(saveFileName);
                dialog.dismiss();
                interceptFlag = true;
            }
        });
        // 下载文件
        downloadApk();
    }

    /**
     * 下载apk文件
     */
    private void downloadApk() {

        System.out.println("url打印：" + downlogdurl);


        // A new thread is started for each call. It reports back only through mHandler.
        downLoadThread = new Thread(mdownApkRunnable);
        downLoadThread.start();
    }

    /**
     * 安装apk文件
     */
    private static void installApk() {


        File apkfile = new File(saveFileName);
        if (!apkfile.exists()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


        Uri packageURi;

        packageURi = FileProvider.getUriForFile(mContext, "com.xyxzzs.myapp.fileprovider", apkfile);
        // Lets the installer read the content URI, which it could not open otherwise.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//给目标应用一个临时授权

        intent.setDataAndType(packageURi, "application/vnd.android.package-archive");
        mContext.startActivity(intent);
    }

    /**
     * 下载apk的线程
     */
    private Runnable mdownApkRunnable = new Runnable() {
        @Override
        public void run() {

            System.out.println("打印路径：" + saveFileName);

            try {
                URL url = new URL(downlogdurl);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                // getResponseCode already opens the connection. Only a 200 response is downloaded,
                // and any other code sends INT_NOT.
                int code = conn.getResponseCode();
                System.out.println("code打印：" + code);
                if (code == 200) {
                    conn.connect();
                    int length = conn.getContentLength();
                    InputStream is = conn.getInputStream();
                    // Without mounted external storage nothing is written. The dialog and toast
                    // are posted to the handler's thread and the connection is closed.
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        File file = new File(savePath);
                        if (!file.exists()) {
                            file.mkdir();
                        }
                    } else {
                        // 下载线程上不能弹提示，交给主线程
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                                Toast.makeText(mContext, "SD卡不可用~", Toast.LENGTH_SHORT).show();
                            }
                        });
                        is.close();
                        conn.disconnect();
                        return;
                    }

                    File ApkFile = new File(saveFileName);
                    if (!ApkFile.exists()) {
                        ApkFile.createNewFile();
                    }
                    FileOutputStream fos = new FileOutputStream(ApkFile);
                    int count = 0;
                    byte buf[] = new byte[1024];

                    do {
                        int numread = is.read(buf);
                        count += numread;
                        // 计算进度条位置
                        int progressw = (int) (((float) count / length) * 100);
                        if (progress != progressw) {
                            progress = progressw;
                            mHandler.sendEmptyMessage(DOWN_UPDATE);
                        }
                        // read returns -1 at the end of the stream. That ends the loop and sends
                        // DOWN_OVER, which starts the install.
                        if (numread <= 0) {

                            // 下载完成通知安装
                            mHandler.sendEmptyMessage(DOWN_OVER);
                            break;
                        }

                        fos.write(buf, 0, numread);

                    } while (!interceptFlag);
                    fos.close();
                    is.close();
                    conn.disconnect();
                } else {

                    mHandler.sendEmptyMessage(INT_NOT);

                }
            } catch (Exception e) {
                System.out.println("code打印：---" + e.toString());
                mHandler.sendEmptyMessage(INT_NOT);
            }

        }
    };

}
