// Stand-in for Chromium's video capture inside the Crosswalk engine: a capture holds the device
// camera (android.hardware.Camera) that a page opened, and takes stills from it as JPEG.
package org.chromium.media;

import android.hardware.Camera;

public abstract class VideoCapture {
    public interface OnPictureTakenCallback {
        void onPictureTaken(byte[] data);
    }

    protected final Camera mCamera;

    protected VideoCapture(int id) {
        mCamera = Camera.open(id);
    }

    public void takePicture(final OnPictureTakenCallback callback) {
        mCamera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                callback.onPictureTaken(data);
            }
        });
    }
}
