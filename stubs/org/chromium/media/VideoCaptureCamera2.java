// Stand-in for Chromium's Camera2 API video capture: the capture created last is kept in
// sLastCapture, as when a page opens the camera; stills come from android.hardware.Camera.
package org.chromium.media;

import java.lang.ref.WeakReference;

public class VideoCaptureCamera2 extends VideoCapture {
    public static WeakReference<VideoCaptureCamera2> sLastCapture;

    public VideoCaptureCamera2(int id) {
        super(id);
        sLastCapture = new WeakReference<VideoCaptureCamera2>(this);
    }
}
