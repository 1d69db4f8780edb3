/*
 * Bound service that zips every .txt file in the app's ChildrenDataAcquisition folder on external
 * storage and sends each zip's bytes back to the caller's reply Messenger. Clients reach the
 * handler through the Messenger binder returned from onBind. The handler accepts a request only
 * when no export is running, records msg.replyTo and starts a worker thread. That thread walks the
 * folder, replies once per text file, deletes the zips and then clears the busy flag.
 */
package com.nearme.game.sdk.common.serice;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import com.nearme.game.sdk.common.util.MainThreadHandler;
import com.nearme.game.sdk.common.util.SdkFileUtil;
import com.nearme.game.sdk.common.util.ZipUtils;
import com.nearme.plugin.framework.LogUtils;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class OutPutFileService extends Service {

    private static final int REQ_ACQUISITION_DATA = 0x01;
    private static final int REPLY_ACQUISITION_DATA = 0x02;

    private static final String FILE_BYTE_ARR = "FILE_BYTE_ARR";
    private static final String FILE_NAME = "FILE_NAME";

    private static final String END_TXT = ".txt";
    private static final String END_ZIP = ".zip";
    private static final String TAG = "OutPutFileService";
    /**
     * Set by compareAndSet in the handler and reset at the end of the worker thread, so a request
     * that arrives during an export is dropped rather than queued.
     */
    private AtomicBoolean isBusy = new AtomicBoolean(false);

    /**
     * Written on the handler thread before the worker starts and read by the worker for every
     * reply; isBusy keeps a second request from replacing it mid-export.
     */
    Messenger replyMessenger = null;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    Handler handler = new MainThreadHandler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REQ_ACQUISITION_DATA:
                    LogUtils.log(TAG, "文件导出消息 " + msg.what);
                    if (isBusy.compareAndSet(false, true)) {
                        replyMessenger = msg.replyTo;
                        asyncGetFile(msg);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    Messenger messenger = new Messenger(handler);

    private void asyncGetFile(Message msg) {
        LogUtils.log(TAG, "异步读取文件 ");
        new Thread(() -> {
            String dirName = "/storage/emulated/0/Android/data/" + getPackageName() + "/files/ChildrenDataAcquisition";
            List<String> list = SdkFileUtil.getDirFiles(dirName);
            try {
                for (int i = 0; i < list.size(); i++) {
                    String txtFilename = list.get(i);
                    // The match is by substring and replace swaps every ".txt", so for example
                    // "a.txt.bak" also qualifies and its zip is named "a.zip.bak".
                    if (txtFilename.contains(END_TXT)) {
                        String zipName = txtFilename.replace(END_TXT, END_ZIP);
                        ZipUtils.zipFolder(txtFilename, zipName);
                        byte[] fileByte = SdkFileUtil.getFileByteArray(zipName);
                        // A zip that cannot be read yields null and is skipped silently, so the
                        // client gets no message for that file.
                        if (fileByte != null) {
                            Message replyMsg = new Message();
                            replyMsg.what = REPLY_ACQUISITION_DATA;
                            Bundle bundle = new Bundle();
                            bundle.putString(FILE_NAME, zipName);
                            bundle.putByteArray(FILE_BYTE_ARR, fileByte);
                            replyMsg.setData(bundle);
                            LogUtils.log(TAG, "回复文件 " + replyMsg.what);
                            replyMessenger.send(replyMsg);
                        }
                    }
                }
                // Reached only if every zip and send succeeded, because an exception skips the
                // cleanup; it removes only .zip entries, so the source text files stay in the
                // folder.
                deleteDir(dirName);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs after the catch block as well, so a failed export still frees the service for
            // the next request.
            isBusy.set(false);
        }).start();
    }

    private void deleteDir(String dirName) {
        List<String> filesName = SdkFileUtil.getDirFiles(dirName);
        for (int i = 0; i < filesName.size(); i++) {
            if (filesName.get(i).contains(END_ZIP)) {
                SdkFileUtil.safelyDeleteFile(filesName.get(i));
            }
        }
    }

    /**
     * 每次执行startService时都会调用
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }
}
