/*
 * Draws a full-screen ad on a virtual 800 by 480 canvas that is scaled to the real screen. It
 * draws a centered main image, a bold white title, a yes image in the bottom-right corner and a no
 * image in the bottom-left corner; the last two are loaded from the app's assets. Touch-down
 * points are mapped back into that virtual space and passed to handleTap. A tap on the no image
 * only closes the ad; a tap anywhere else opens the click URL and then closes. close() clears the
 * shared pending bitmap and every image, resets AdManager's show state, and finishes the hosting
 * Activity, so the view must be given an Activity as its context.
 */
package com.taltavik.riextensions.admanager.implementations;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import com.taltavik.riextensions.admanager.AdManager;
import com.taltavik.riextensions.utilities.Logger;
import com.taltavik.riextensions.utilities.NetworkUtils;

import java.io.InputStream;

/**
 * View the is used to display the image, text, and transparent buttons.
 *
 */
final class ServerSideAdView extends View implements View.OnTouchListener {
    Bitmap mainImage;
    Bitmap yesImage;
    Bitmap noImage;
    String title;
    String clickUrl;
    Matrix scaleMatrix = new Matrix();
    Context context;


    /**
     * Set on the first onDraw, so AdManager.listener.onAdDisplayed runs once per view rather than
     * on every redraw.
     */
    boolean listenerNotified = false;

    /**
     * The yes and no images load from the assets folder. A missing asset leaves its field null,
     * and onDraw skips it.
     */
    public ServerSideAdView(Context context, String title, String clickUrl, Bitmap mainImage) {
        super(context);
        this.context = context;
        this.title = title;
        this.clickUrl = clickUrl;
        this.mainImage = mainImage;
        setOnTouchListener(this);
        yesImage = loadBitmap("/donotdelete/yes.png");
        noImage = loadBitmap("/donotdelete/no.png");

    }


    @Override
    protected final void onDraw(Canvas canvas) {
        try {
            if (!listenerNotified) {
                listenerNotified = true;
                if (AdManager.listener != null) {
                    AdManager.listener.onAdDisplayed();
                }
            }

            // The ad is laid out on a virtual 800x480 screen and scaled to the real one
            scaleMatrix.reset();
            // The x and y factors are computed separately. On a 1600x960 screen both are 2, so
            // virtual (400,240) lands at (800,480). On 1920x1080 they are 2.4 and 2.25, which
            // stretches the layout.
            scaleMatrix.preScale(NetworkUtils.getScreenWidth() / 800.0f, NetworkUtils.getScreenHeight() / 480.0f);
            canvas.setMatrix(scaleMatrix);

            // Fills the canvas with black before drawing anything.
            canvas.drawRGB(0, 0, 0);
            final Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);

            if (mainImage != null) {
                // Centers the image on virtual (400,240). A 200x100 image is drawn at (300,190).
                canvas.drawBitmap(mainImage, 400 - mainImage.getWidth() / 2, 240 - mainImage.getHeight() / 2, p);
            }


            if (title != null) {
                Paint textPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
                textPaint.setColor(Color.rgb(255, 255, 255));
                Typeface tf = Typeface.DEFAULT_BOLD;
                textPaint.setTypeface(tf);
                int actualscreenWidth = Math.max(NetworkUtils.getScreenWidth(), NetworkUtils.getScreenHeight());
                // The size uses integer division of the longer screen side in real pixels: 1920
                // gives 60. The text is then drawn through the scale matrix as well, so on screen
                // it is scaled again.
                textPaint.setTextSize(actualscreenWidth / 32);

                if (mainImage == null) {
                    // With no image, the title is centered horizontally and its baseline sits half
                    // a text size above the virtual center line.
                    canvas.drawText(title, 400.0f - (textPaint.measureText(title) / 2.0f), 240.0f - textPaint.getTextSize() / 2.0f, textPaint);
                } else {
                    // With an image, the baseline sits one text size below the image's bottom
                    // edge. A 100-high image with size 60 gives y = 240 + 50 + 60 = 350.
                    canvas.drawText(title, 400.0f - (textPaint.measureText(title) / 2.0f), 240 + mainImage.getHeight() / 2 + textPaint.getTextSize(), textPaint);
                }
            }

            if (yesImage != null) {
                canvas.drawBitmap(yesImage, 800 - yesImage.getWidth(), 480 - yesImage.getHeight(), p);
            }

            if (noImage != null) {
                canvas.drawBitmap(noImage, 0, 480 - noImage.getHeight(), p);
            }
        } catch (Throwable e) {
            // Any failure while drawing, including one thrown by the listener, closes the ad.
            e.printStackTrace();
            close();
        }
    }


    /**
     * Takes x and y in virtual coordinates. The close area is the no image's drawn rectangle: for
     * a 100x80 image that is x < 100 and y > 400. If noImage is null, the exception goes to the
     * catch, which also closes.
     */
    private void handleTap(int x, int y) {
        try {
            if (x < noImage.getWidth() && y > 480 - noImage.getHeight()) {
                close();
            } else {
                NetworkUtils.openInBrowser(clickUrl);
                close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            close();
        }
    }

    /**
     * Drops every bitmap reference, resets AdManager's show state, and finishes the host. The cast
     * needs the constructor's context to be an Activity.
     */
    public final void close() {
        ServerSideAd.pendingBitmap = null;
        mainImage = null;
        noImage = null;
        yesImage = null;

        AdManager.resetShowState();
        ((Activity) context).finish();
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        // getActionMasked strips the pointer index bits, so a second finger arrives as
        // ACTION_POINTER_DOWN or ACTION_POINTER_UP.
        final int actionType = event.getActionMasked();

        switch (actionType) {
            case MotionEvent.ACTION_DOWN:
                for (int index = 0; index < event.getPointerCount(); index++) {
                    int x = (int) event.getX(index);
                    int y = (int) event.getY(index);
                    int pointerId = event.getPointerId(index);
                    // Divides each raw coordinate by the screen scale factor. On a 1600-wide
                    // screen, x = 1500 becomes 1500 / 2 = 750 in virtual space.
                    handleTap((int) ((x / (NetworkUtils.getScreenWidth() / 800.0f))), (int) ((y / (NetworkUtils.getScreenHeight() / 480.0f))));
                }
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // Pulls the index of the pointer that changed out of the action bits, so a second
                // finger landing also counts as a tap.
                int pIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                int x = (int) event.getX(pIndex);
                int y = (int) event.getY(pIndex);
                handleTap((int) ((x / (NetworkUtils.getScreenWidth() / 800.0f))), (int) ((y / (NetworkUtils.getScreenHeight() / 480.0f))));
                break;

            // Pointer-up, move and up events read their coordinates but do nothing with them. Only
            // finger-down events trigger a tap.
            case MotionEvent.ACTION_POINTER_UP:
                int p_Index = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                int pX = (int) event.getX(p_Index);
                int pY = (int) event.getY(p_Index);
                int pointerUpWidth = NetworkUtils.getScreenWidth(), pointerUpHeight = NetworkUtils.getScreenHeight();
                break;

            case MotionEvent.ACTION_MOVE:
                for (int index = 0; index < event.getPointerCount(); index++) {
                    int tx = (int) event.getX(index);
                    int ty = (int) event.getY(index);
                    int pointerId = event.getPointerId(index);

                    int actualWidth = NetworkUtils.getScreenWidth(), actualHeight = NetworkUtils.getScreenHeight();
                }
                break;

            case MotionEvent.ACTION_UP:
                for (int index = 0; index < event.getPointerCount(); index++) {
                    int tx = (int) event.getX(index);
                    int ty = (int) event.getY(index);
                    int pointerId = event.getPointerId(index);

                    int actualWidth = NetworkUtils.getScreenWidth(), actualHeight = NetworkUtils.getScreenHeight();
                }
                break;
        }
        // Returning true consumes every event, so the rest of the gesture keeps coming to this
        // listener.
        return true;
    }

    /**
     * Adds .png if it is missing and strips a leading slash, because asset paths are relative to
     * the assets root: "/donotdelete/yes.png" becomes "donotdelete/yes.png". Any failure prints
     * the stack trace and returns null.
     */
    private Bitmap loadBitmap(String name) {
        Logger.log("Loding..." + name);
        if (!name.endsWith(".png")) {
            name += ".png";
        }
        if (name.startsWith("/")) {
            name = name.substring(1, name.length());
        }
        Bitmap bitmap = null;
        try {
            InputStream isImage = context.getAssets().open(name);
            bitmap = BitmapFactory.decodeStream(isImage);
            isImage.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }
}
