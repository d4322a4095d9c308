/*
 * Stand-in for the crop-image library's intent builder (com.android.camera.CropImageIntentBuilder,
 * android-cropimage, not on a public registry): builds the intent that starts CropImage, the
 * stand-in's crop screen, with the source picture, the output size, format and file.
 */
package com.android.camera;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class CropImageIntentBuilder {
    static final String EXTRA_OUTPUT_X = "outputX";
    static final String EXTRA_OUTPUT_Y = "outputY";
    static final String EXTRA_OUTPUT_FORMAT = "outputFormat";
    static final String EXTRA_OUTLINE_COLOR = "outlineColor";

    private final int outputX;
    private final int outputY;
    private final Uri saveUri;
    private int outlineColor;
    private String outputFormat;
    private Uri sourceImage;

    public CropImageIntentBuilder(int outputX, int outputY, Uri saveUri) {
        this.outputX = outputX;
        this.outputY = outputY;
        this.saveUri = saveUri;
    }

    public CropImageIntentBuilder setOutlineColor(int color) {
        outlineColor = color;
        return this;
    }

    /**
     * A Bitmap.CompressFormat name: "JPEG", "PNG" or "WEBP".
     */
    public CropImageIntentBuilder setOutputFormat(String format) {
        outputFormat = format;
        return this;
    }

    public CropImageIntentBuilder setSourceImage(Uri uri) {
        sourceImage = uri;
        return this;
    }

    public Intent getIntent(Context context) {
        Intent intent = new Intent(context, CropImage.class);
        intent.setData(sourceImage);
        intent.putExtra(EXTRA_OUTPUT_X, outputX);
        intent.putExtra(EXTRA_OUTPUT_Y, outputY);
        intent.putExtra(EXTRA_OUTPUT_FORMAT, outputFormat);
        intent.putExtra(EXTRA_OUTLINE_COLOR, outlineColor);
        intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, saveUri);
        return intent;
    }
}
