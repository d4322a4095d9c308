/*
 * Stand-in for the crop-image library's crop screen (com.android.camera.CropImage,
 * android-cropimage, not on a public registry). It takes no gestures: it cuts the largest centred
 * area of the source picture with the asked aspect (outputX:outputY), scales it to that size,
 * writes it to the output Uri in the asked format and returns RESULT_OK; RESULT_CANCELED when the
 * source cannot be read or the output cannot be written.
 */
package com.android.camera;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImage extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        boolean done = crop(intent.getData(), output,
                intent.getIntExtra(CropImageIntentBuilder.EXTRA_OUTPUT_X, 0),
                intent.getIntExtra(CropImageIntentBuilder.EXTRA_OUTPUT_Y, 0),
                intent.getStringExtra(CropImageIntentBuilder.EXTRA_OUTPUT_FORMAT));
        if (done) {
            setResult(RESULT_OK, new Intent().setData(output));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private boolean crop(Uri source, Uri output, int outputX, int outputY, String format) {
        if (source == null || output == null) {
            return false;
        }
        Bitmap bitmap;
        try (InputStream in = getContentResolver().openInputStream(source)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException | SecurityException e) {
            return false;
        }
        if (bitmap == null) {
            return false;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int cropWidth = width;
        int cropHeight = height;
        // Without an output size the whole picture is kept at its own size.
        if (outputX > 0 && outputY > 0) {
            if ((long) width * outputY > (long) height * outputX) {
                cropWidth = (int) ((long) height * outputX / outputY);
            } else {
                cropHeight = (int) ((long) width * outputY / outputX);
            }
        }
        Bitmap cropped = Bitmap.createBitmap(bitmap, (width - cropWidth) / 2, (height - cropHeight) / 2,
                cropWidth, cropHeight);
        if (outputX > 0 && outputY > 0) {
            cropped = Bitmap.createScaledBitmap(cropped, outputX, outputY, true);
        }

        Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
        if (format != null) {
            try {
                compressFormat = Bitmap.CompressFormat.valueOf(format);
            } catch (IllegalArgumentException e) {
                compressFormat = Bitmap.CompressFormat.JPEG;
            }
        }
        // A file Uri is written as a file: the resolver would go through a ParcelFileDescriptor.
        try (OutputStream out = ContentResolver.SCHEME_FILE.equals(output.getScheme())
                ? new FileOutputStream(output.getPath()) : getContentResolver().openOutputStream(output)) {
            return out != null && cropped.compress(compressFormat, 90, out);
        } catch (IOException | SecurityException e) {
            return false;
        }
    }
}
