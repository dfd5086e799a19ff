/*
 * Chains two activity results. getByAlbum opens the gallery, and the caller passes its
 * onActivityResult arguments here. The album's answer launches the system crop action, and the
 * crop's answer yields the cropped Bitmap. The caller must forward both request codes.
 */
package com.example.yin.unique.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;

/**
 * Picks a picture from the album, then has the system crop it.
 */
public class SelectPicUtil {

    /**
     * These request codes share the caller's onActivityResult, so they must not clash with the
     * caller's other codes.
     */
    public static final int GET_BY_ALBUM = 801;
    public static final int CROP = 803;

    public static void getByAlbum(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        activity.startActivityForResult(intent, GET_BY_ALBUM);
    }

    /**
     * The album's result starts the crop (request CROP) and gives null; the crop's result gives
     * the cropped picture.
     */
    public static Bitmap onActivityResult(Activity activity, int requestCode, int resultCode, Intent data,
                                          int outputX, int outputY, int aspectX, int aspectY) {
        // A cancelled step or an empty answer ends the chain with null at either stage.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return null;
        }
        if (requestCode == GET_BY_ALBUM) {
            Intent crop = new Intent("com.android.camera.action.CROP");
            crop.setDataAndType(data.getData(), "image/*");
            crop.putExtra("crop", "true");
            crop.putExtra("aspectX", aspectX);
            crop.putExtra("aspectY", aspectY);
            crop.putExtra("outputX", outputX);
            crop.putExtra("outputY", outputY);
            // return-data asks the crop to put the Bitmap itself in the "data" extra read below.
            crop.putExtra("return-data", true);
            activity.startActivityForResult(crop, CROP);
        } else if (requestCode == CROP) {
            return data.getParcelableExtra("data");
        }
        // Unknown request codes also give null.
        return null;
    }
}
