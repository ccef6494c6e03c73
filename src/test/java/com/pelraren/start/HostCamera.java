package com.pelraren.start;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/**
 * The host's camera (robolectric.properties registers it for all tests): takePicture hands over
 * the JPEG of what is in front of the lens, {@link #picture}. Robolectric's own camera gives none.
 */
@Implements(Camera.class)
public class HostCamera extends ShadowCamera {
    public static byte[] picture = new byte[0];

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        jpeg.onPictureTaken(picture, null);
    }
}
