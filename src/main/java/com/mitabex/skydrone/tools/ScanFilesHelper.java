/*
 * Asks the media scanner to index one saved file per call; once release drops the context, further
 * scan calls do nothing.
 */
package com.mitabex.skydrone.tools;

import android.content.Context;
import android.media.MediaScannerConnection;

/**
 * 通知媒体库扫描新的图片和视频
 */
public class ScanFilesHelper {

    private Context mContext;

    public ScanFilesHelper(Context context) {
        mContext = context;
    }

    public void scanFiles(String path) {
        if (mContext != null) {
            MediaScannerConnection.scanFile(mContext, new String[]{path}, null, null);
        }
    }

    public void release() {
        mContext = null;
    }
}
