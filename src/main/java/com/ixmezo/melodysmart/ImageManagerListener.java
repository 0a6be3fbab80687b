/*
 * Callbacks for ImageManager results; the list or the image may be null.
 */
package com.ixmezo.melodysmart;

import java.util.List;

public interface ImageManagerListener {
    void onImageDownloaded(byte[] fwData);
    void onListDownloaded(List<OtauRelease> releases);
}
