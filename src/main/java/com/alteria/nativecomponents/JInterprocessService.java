/*
 * Bound service that takes Messenger requests from another process; a message whose what is
 * UPLOAD_FILE_VERSION carries a file path and optionally a media picker handle. With a non-zero
 * handle, the import is reported as finished at once through JMediaPicker. Otherwise the path is
 * queued, and each queued path is uploaded when a client unbinds. A static flag, set on bind and
 * cleared on unbind, tells other code whether a client is connected.
 */
package com.alteria.nativecomponents;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class JInterprocessService extends Service {
    public static final String PARAM_ALLOW_SCREENSHOTS = "allow_screenshots";
    public static final String PARAM_PATH = "param_path";
    public static final String PARAM_REQUEST_CLOSE = "request_close";
    public static final String PARAM_MEDIA_PICKER = "media_picker";
    public static final int UPLOAD_FILE_VERSION = 1;
    private static boolean mSmartOfficeRunning;
    private final Messenger mMessenger = new Messenger(new RequestHandler());
    /**
     * Paths waiting for upload; a path already in the list is not added again.
     */
    private List<String> mPendingUploads = new ArrayList<String>();

    @Override
    public IBinder onBind(Intent intent) {
        QmlApi.Companion.ld("Binding service");
        mSmartOfficeRunning = true;
        return mMessenger.getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Uploads run before the running flag is cleared and before the superclass unbind.
        Iterator<String> iterator = mPendingUploads.iterator();
        while (iterator.hasNext()) {
            String path = iterator.next();
            QmlApi.Companion.ld("Uploading file version for: %s", path);
            JFileExporter.INSTANCE.uploadFileVersion(path);
        }
        mSmartOfficeRunning = false;
        return super.onUnbind(intent);
    }

    public static boolean isSmartOfficeRunning() {
        return mSmartOfficeRunning;
    }

    class RequestHandler extends Handler  {
        @Override
        public void handleMessage(Message msg) {
            QmlApi.Companion.ld("Got message");
            if (msg.what == UPLOAD_FILE_VERSION) {
                Bundle data = msg.getData();
                String path = data.getString(PARAM_PATH);
                // getLong returns the default 0 when the key is absent, which selects the queueing
                // branch.
                long mediaPickerInstance = data.getLong(PARAM_MEDIA_PICKER, 0);
                QmlApi.Companion.ld("Got import request for file: %s", path);
                if (mediaPickerInstance != 0) {
                    QmlApi.Companion.ld("Signalling import-finished with file '%s'", path);
                    JMediaPicker.INSTANCE.importDone(mediaPickerInstance, JMediaPicker.RESULT_OK, path);
                } else {
                    if (!mPendingUploads.contains(path))
                        mPendingUploads.add(path);
                }
            }
        }
    }
}
