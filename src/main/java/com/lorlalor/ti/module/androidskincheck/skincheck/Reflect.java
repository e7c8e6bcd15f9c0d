package com.lorlalor.ti.module.androidskincheck.skincheck;

import android.hardware.Camera;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Camera calls looked up by reflection, for platform versions that may lack them.
 */
public class Reflect {

    /**
     * The supported preview sizes, or null where Camera.Parameters has no getSupportedPreviewSizes.
     */
    @SuppressWarnings("unchecked")
    public static List<Camera.Size> getSupportedPreviewSizes(Camera.Parameters parameters) {
        try {
            Method method = Camera.Parameters.class.getMethod("getSupportedPreviewSizes");
            return (List<Camera.Size>) method.invoke(parameters);
        } catch (Exception e) {
            return null;
        }
    }
}
