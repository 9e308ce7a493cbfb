/*
 * Loads the image named by the "FETCH_FILE_EXTRAS_IMG_PATH" extra, downsampled to about the screen
 * width, shows it in an ImageCropView and applies any output size and aspect ratio extras to that
 * view. When the user confirms, OutputBmpAsyncTask takes the cropped bitmap from the view and
 * writes it to the MediaStore.EXTRA_OUTPUT Uri if one was given. It can also put the bitmap in the
 * result intent, shrunk to roughly 1000 KB when large, and then finishes. The output encoding, PNG
 * or JPEG, comes from the outputFormat extra or else from the image type extra. Cancel and Up end
 * the activity with RESULT_CANCELED.
 */
package com.melrolia.filemanager.cropimage;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import com.melrolia.filemanager.R;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.Locale;

/**
 * The activity can crop specific region of interest from an image.
 */
public class CropImageActivity extends Activity {

    /**
     * JPEG quality passed to Bitmap.compress; PNG output ignores it because PNG is lossless.
     */
    private static final int DEFAULT_COMPRESS_QUALITY = 90;
    /**
     * The key under which the cropped bitmap is returned in the result extras.
     */
    public static final String KEY_DATA = "data";

    /**
     * The key pointing to an optional extra. Together with KEY_ASPECT_Y it
     * gives the aspect ratio of the cropping area.
     */
    public static final String KEY_ASPECT_X = "aspectX";

    /**
     * The key pointing to an optional extra. Together with KEY_ASPECT_X it
     * gives the aspect ratio of the cropping area.
     */
    public static final String KEY_ASPECT_Y = "aspectY";

    /**
     * The key pointing to an optional extra. The value is the output width in
     * pixels.
     */
    public static final String KEY_OUTPUT_X = "outputX";

    /**
     * The key pointing to an optional extra. The value is the output height in
     * pixels.
     */
    public static final String KEY_OUTPUT_Y = "outputY";

    /**
     * The key pointing to an optional extra. The value is whether to return the
     * cropped image directly as an activity result. Large images are zoomed
     * out before being returned.
     */
    public static final String KEY_RETURN_DATA = "return-data";

    /**
     * The key pointing to an optional extra. The value is the output format for
     * the image.
     */
    public static final String KEY_OUTPUT_FORMAT = "outputFormat";

    /**
     * Target size in KB, not bytes, because imageZoom compares it with byteCount / 1024.
     */
    private static final int TARGET_INTENT_BITMAP_SIZE = 1000;
    /**
     * Byte limit (1 MiB) above which a bitmap is shrunk before it goes into the result extras.
     */
    private static final int MAX_INTENT_BITMAP_SIZE = 1024 * 1024;

    private Bitmap mBmp = null;
    private ImageCropView mImageCropView;
    private ProgressDialog mProgressDialog;
    /**
     * Set from the return-data extra; when true the crop is put in the result extras under
     * KEY_DATA.
     */
    private boolean mIsReturnData = false;
    /**
     * Where the encoded crop is written, read from MediaStore.EXTRA_OUTPUT; when null nothing is
     * written and only the return-data path delivers the crop.
     */
    private Uri mCropUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        String file = intent.getStringExtra("FETCH_FILE_EXTRAS_IMG_PATH");
        // Without a path the method returns before setContentView, so mImageCropView stays null
        // and no crop parameters are read.
        if (file == null) {
            finish();
            return;
        }
        mIsReturnData = intent.getBooleanExtra(KEY_RETURN_DATA, false);
        if (intent.getExtras() != null) {
            // getParcelable yields null when EXTRA_OUTPUT is absent, which doInBackground treats
            // as no Uri to save to.
            mCropUri = (Uri) intent.getExtras().getParcelable(MediaStore.EXTRA_OUTPUT);
        }
        setContentView(R.layout.crop_image_layout);
        WindowManager wm = getWindowManager();
        Display display = wm.getDefaultDisplay();
        int screenWidth = display.getWidth();
        // Screen width is the decode target, so an image no wider than the screen loads at full
        // size; addSampleSize 0 adds no extra downsampling.
        mBmp = getBitmapByWidth(file, screenWidth, 0);
        if (null == mBmp) {
            Toast.makeText(CropImageActivity.this, R.string.load_pic_fail, Toast.LENGTH_SHORT).show();
            finish();
        }
        mImageCropView = (ImageCropView) findViewById(R.id.source_preview);
        mImageCropView.setImageResource(mBmp);
        // Runs after the view has its bitmap, since it configures that same view.
        setCropParameters();
    }

    private void setCropParameters() {
        // With no extras at all, the view keeps its own defaults.
        Bundle extra = getIntent().getExtras();
        if (extra == null) {
            return;
        }

        // set the output size
        int outputX = extra.getInt(KEY_OUTPUT_X);
        // getInt returns 0 for a missing key, so both output dimensions must be present and
        // nonzero to be applied.
        int outputY = extra.getInt(KEY_OUTPUT_Y);
        if (outputX != 0 && outputY != 0) {
            mImageCropView.setOutputSize(outputX, outputY);
        }

        // set the aspect ratio
        int aspectX = extra.getInt(KEY_ASPECT_X, 0);
        int aspectY = extra.getInt(KEY_ASPECT_Y, 0);
        if (aspectX != 0 && aspectY != 0) {
            // Passed as width over height, so aspectX 16 and aspectY 9 give about 1.78. A zero in
            // either value leaves the ratio unset, which also avoids a division by zero.
            mImageCropView.setAspectRatio((float) aspectX / (float) aspectY);
        }
    }

    /**
     * Decode the image at the given path, downsampling it when it is wider than expectWidth.
     *
     * @param localImagePath path of the image file
     * @param expectWidth the wanted width
     * @param addSampleSize extra value added to the computed sample size
     *
     * @return the decoded bitmap, or null if the path is empty or decoding fails
     */
    public static Bitmap getBitmapByWidth(final String localImagePath, final int expectWidth,
            final int addSampleSize) {
        // An empty path yields null before any decoding.
        if (localImagePath.isEmpty())
            return null;
        Bitmap bmp = null;
        try {
            BitmapFactory.Options outOptions = new BitmapFactory.Options();
            // The first pass reads only the dimensions, without allocating pixels; the same
            // Options object is then reused for the real decode.
            outOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(localImagePath, outOptions);
            int mPicHeight = outOptions.outHeight;
            if (outOptions.outWidth > expectWidth) {
                // Integer division plus one samples any image wider than the target by at least 2,
                // before addSampleSize is added. Width 1100 with expectWidth 1080 gives 1 + 1 = 2,
                // and width 3000 gives 2 + 1 = 3.
                outOptions.inSampleSize = (outOptions.outWidth / expectWidth) + 1 + addSampleSize;
                outOptions.outWidth = expectWidth;
                outOptions.outHeight = outOptions.outHeight / outOptions.inSampleSize;
            }
            // With bounds-only mode off, the second decodeFile returns real pixels using the
            // inSampleSize chosen above.
            outOptions.inJustDecodeBounds = false;
            outOptions.inPurgeable = true;
            outOptions.inInputShareable = true;
            // Any Throwable during decoding, including OutOfMemoryError, is caught below, and the
            // method then returns null.
            bmp = BitmapFactory.decodeFile(localImagePath, outOptions);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return bmp;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_photoeditor, menu);
        return true;
    }

    /**
     * Cancel and the action bar Up button share one branch that ends with RESULT_CANCELED. OK
     * starts the save task, and that task finishes the activity once it is done.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.edit_cancel:
            case android.R.id.home:
                setResult(Activity.RESULT_CANCELED);
                finish();
                break;
            case R.id.edit_ok:
                new OutputBmpAsyncTask().execute();
                break;
            default:
                break;
        }
        // The super result is returned for every item, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The spinner cannot be dismissed by touch or back, so the user cannot leave while the crop is
     * being saved.
     */
    private ProgressDialog createProgressDialog() {
        ProgressDialog dialog = new ProgressDialog(CropImageActivity.this);
        dialog.setIndeterminate(true);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setMessage(getText(R.string.saving_pic));
        return dialog;
    }

    /**
     * The dialog is created once on first use and reused for later saves.
     */
    private void showWaitingDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = createProgressDialog();
        }
        mProgressDialog.show();
    }

    private void dismissWaitingDialog() {
        if (mProgressDialog == null) {
            return;
        }
        // A null or hidden dialog makes this a no-op, and errors from dismiss are only logged so
        // they cannot crash the caller.
        if (mProgressDialog.isShowing()) {
            try {
                mProgressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs the save off the UI thread; the dialog is shown in onPreExecute and the activity is
     * finished in onPostExecute.
     */
    class OutputBmpAsyncTask extends AsyncTask<Void, Void, Bitmap> {

        @Override
        protected void onPreExecute() {
            // Any dialog still showing from an earlier run is hidden before it is shown again.
            dismissWaitingDialog();
            showWaitingDialog();
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // The crop region is taken from the view, and every step below works on this bitmap.
            Bitmap outputBmp = mImageCropView.getShapeBitmap();

            Bundle extras = new Bundle();
            // The Uri is written before the size check, so the file gets the full-size crop even
            // when the returned copy is shrunk.
            if (mCropUri != null) {
                if (!saveBitmapToUri(outputBmp, mCropUri)) {
                    setResult(RESULT_CANCELED);
                    return null;
                }
            }
            if (mIsReturnData) {
                // Only bitmaps over MAX_INTENT_BITMAP_SIZE bytes are scaled; smaller ones go into
                // the result unchanged.
                if (outputBmp.getByteCount() > MAX_INTENT_BITMAP_SIZE) {
                    outputBmp = imageZoom(outputBmp, outputBmp.getByteCount());
                }
                extras.putParcelable(KEY_DATA, outputBmp);
            }

            // The result carries the inline-data action, and its extras are empty when return-data
            // was not requested. It is set before onPostExecute calls finish, so the caller
            // receives it.
            setResult(RESULT_OK,
                    new Intent().setAction("inline-data").putExtras(extras));

            // The Bitmap result is not used; the task only needs onPostExecute to run.
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            dismissWaitingDialog();
            finish();
        }
    }

    /**
     * Both sides are scaled by the same factor, the square root of the size ratio, so the pixel
     * count, and with it the byte count, falls to about TARGET_INTENT_BITMAP_SIZE KB.
     */
    private Bitmap imageZoom(Bitmap bm, int byteCount) {
        Bitmap bitmap = bm;
        int targetIntentBitmapSize = TARGET_INTENT_BITMAP_SIZE;
        int mid = byteCount / 1024;
        if (mid > targetIntentBitmapSize) {
            // Example: 4,000,000 bytes gives mid 3906 and i about 3.906, whose square root is
            // about 1.976. A 1000x1000 bitmap at 4 bytes per pixel becomes about 506x506, or
            // roughly 1,024,000 bytes.
            double i = mid / (double) targetIntentBitmapSize;
            bitmap = zoomImage(bm, bm.getWidth() / Math.sqrt(i), bm.getHeight() / Math.sqrt(i));
        }

        return bitmap;
    }

    /**
     * Scale a bitmap to the given size.
     */
    public static Bitmap zoomImage(Bitmap bgimage, double newWidth, double newHeight) {
        float width = bgimage.getWidth();
        float height = bgimage.getHeight();
        Matrix matrix = new Matrix();
        // Each axis gets its own factor, so the aspect ratio changes when the requested size does
        // not match it; 800x600 scaled to 400x300 gives 0.5 and 0.5.
        float scaleWidth = ((float) newWidth / width);
        float scaleHeight = ((float) newHeight / height);
        matrix.postScale(scaleWidth, scaleHeight);
        // The whole source area is drawn through the matrix, with filtering on to smooth the
        // scaled result.
        Bitmap bitmap = Bitmap.createBitmap(bgimage, 0, 0, (int) width, (int) height, matrix, true);
        return bitmap;
    }


    /**
     * The format comes from getFileExtension, so the encoding depends on the intent extras and not
     * on the Uri.
     */
    private boolean saveBitmapToUri(final Bitmap bmp, final Uri saveUri) {
        boolean result = true;
        final String fileExtension = getFileExtension();
        final Bitmap.CompressFormat compressFormat = convertExtensionToCompressFormat(fileExtension);
        OutputStream outputStream = null;
        try {
            // The opened stream is handed to saveBitmapToOutputStream, which closes it.
            outputStream = getContentResolver().openOutputStream(saveUri);
            result = saveBitmapToOutputStream(bmp, compressFormat, outputStream);
        } catch (FileNotFoundException e) {
            result = false;
        }
        return result;
    }

    private String getFileExtension() {
        final String requestFormat = getIntent()
                .getStringExtra(CropImageActivity.KEY_OUTPUT_FORMAT);
        final String mImgType = getIntent().getStringExtra("FETCH_FILE_EXTRAS_IMG_TYPE");
        // An explicit outputFormat extra wins; otherwise determineCompressFormat maps the image
        // type extra to "PNG" or "JPEG".
        String outputFormat = (requestFormat == null) ? determineCompressFormat(mImgType)
                : requestFormat;
        outputFormat = outputFormat.toLowerCase(Locale.US);
        // After lowercasing, "png" and "gif" become "png" and anything else becomes "jpg". For
        // example, type "image/gif" gives "PNG" and then "png", while a requested "webp" gives
        // "jpg".
        return (outputFormat.equals("png") || outputFormat.equals("gif")) ? "png" : "jpg";
    }

    /**
     * Only "png" selects PNG; every other string, including "jpg", selects JPEG.
     */
    private Bitmap.CompressFormat convertExtensionToCompressFormat(
            final String fileExtension) {
        return fileExtension.equals("png") ? Bitmap.CompressFormat.PNG
                : Bitmap.CompressFormat.JPEG;
    }

    /**
     * Determine the output compress format according to the input image's mime type.
     *
     * @param mimeType
     *
     * @return PNG format will be returned, if input mime type is "image/png" or "image/gif". For other type,
     *         JPG format will be returned.
     */
    public static String determineCompressFormat(final String mimeType) {
        String compressFormat = "JPEG";
        // A substring match, so "image/png" and "image/gif" both give "PNG"; the caller lowercases
        // the result.
        if (mimeType.contains("png") || mimeType.contains("gif")) {
            compressFormat = "PNG";
        }
        return compressFormat;
    }

    private boolean saveBitmapToOutputStream(final Bitmap bmp,
            final Bitmap.CompressFormat compressFormat, final OutputStream outputStream) {
        boolean result;
        try {
            result = bmp.compress(compressFormat, DEFAULT_COMPRESS_QUALITY, outputStream);
        } finally {
            // Closing in finally means this method owns the stream and closes it even if compress
            // throws.
            closeSilently(outputStream);
        }
        // Returns what compress reported.
        return result;
    }

    /**
     * Accepts null and discards any error from close, for use in finally blocks.
     */
    public static void closeSilently(final OutputStream outputStream) {
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (final Throwable t) {
                // do nothing
            }
        }
    }
}
