// Stand-in for Chromium's Camera API video capture: the capture created last is kept in
// sLastCapture, as when a page opens the camera.
package org.chromium.media;

import java.lang.ref.WeakReference;

public class VideoCaptureCamera extends VideoCapture {
    public static WeakReference<VideoCaptureCamera> sLastCapture;

    public VideoCaptureCamera(int id) {
        super(id);
        sLastCapture = new WeakReference<VideoCaptureCamera>(this);
    }
}
