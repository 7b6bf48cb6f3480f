package org.alrelia.utils;

import android.content.Context;
import android.media.MediaScannerConnection;

/**
 * Asks the media scanner to scan one saved file, so it shows up in galleries. The scan runs in the
 * background; MediaScannerConnection.scanFile connects, scans and disconnects by itself.
 */
public class MediaScannerWrapper {

    private final Context mContext;
    private final String mPath;
    private final String mMimeType;

    /**
     * A null mimeType lets the scanner tell the type from the file.
     */
    public MediaScannerWrapper(Context context, String path, String mimeType) {
        mContext = context;
        mPath = path;
        mMimeType = mimeType;
    }

    public void scan() {
        MediaScannerConnection.scanFile(mContext, new String[]{mPath},
                mMimeType != null ? new String[]{mMimeType} : null, null);
    }
}
