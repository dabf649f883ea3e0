/*
 * Draws an avatar image loaded from a URI, clipped to an oval, and draws an initials placeholder
 * until the bitmap arrives. loadAvatar attaches both itself and the placeholder, then loads the
 * image through AvatarImageLoader: asynchronously on the main thread, synchronously elsewhere.
 * Both paths end in applyBitmap, which installs a BitmapShader on the paint. Bounds changes
 * recompute a center-crop shader matrix. Alpha and color filter are forwarded to the placeholder
 * as well as to the image paint.
 */
package com.sellerio.lib.avatar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import com.sellerio.lib.util.BitmapUtils;
import com.sellerio.lib.util.MainThread;
import com.sellerio.sdk.utils.Preconditions;

import java.io.IOException;

public class AvatarImageDrawable extends AvatarDrawable<UriAvatar> {
    /**
     * Drawn instead of the image whenever bitmap is null; it is kept at the same bounds, alpha and
     * color filter as this drawable.
     */
    private final InitialsAvatarDrawable placeholder;
    private final Paint paint;
    /**
     * Reused for every center-crop computation instead of being allocated on each bounds change.
     */
    private final Matrix shaderMatrix = new Matrix();
    private Bitmap bitmap;
    /**
     * Cached bitmap size read by updateShaderMatrix.
     */
    private int bitmapWidth;
    private int bitmapHeight;
    private AvatarImageLoader imageLoader;

    public AvatarImageDrawable(Context context) {
        placeholder = new InitialsAvatarDrawable(context);
        paint = new Paint();
        paint.setAntiAlias(true);
    }

    public void loadAvatar(UriAvatar avatar, AvatarModel model, AvatarSize size) {
        super.attach(avatar, size);
        placeholder.attach(model, size);
        // Clearing the bitmap makes drawAvatar fall back to the placeholder until the new image is
        // applied.
        bitmap = null;
        imageLoader = new AvatarImageLoader(avatar.uri);
        imageLoader.setListener(loadListener);
        try {
            // On the main thread the load is asynchronous and the listener applies the bitmap
            // later; elsewhere the call blocks and its result is applied immediately.
            if (MainThread.isMainThread()) {
                imageLoader.load();
                invalidateSelf();
            } else {
                applyBitmap(imageLoader.loadBitmapSync());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void detach() {
        placeholder.detach();
        // Only the asynchronous path, used on the main thread, leaves a pending request to cancel.
        if (MainThread.isMainThread()) {
            imageLoader.cancel();
        }
        super.detach();
    }

    private void applyBitmap(Bitmap bitmap) {
        // The size must be stored before updateShaderMatrix, which reads both dimensions and the
        // paint's shader.
        this.bitmap = Preconditions.checkNotNull(bitmap);
        bitmapWidth = bitmap.getWidth();
        bitmapHeight = bitmap.getHeight();
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        updateShaderMatrix(getBounds());
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        placeholder.setBounds(bounds);
        // Until a bitmap is applied the paint has no shader, so there is no matrix to update.
        if (bitmap != null) {
            updateShaderMatrix(bounds);
        }
    }

    private void updateShaderMatrix(Rect bounds) {
        BitmapUtils.computeCenterCropMatrix(bounds, shaderMatrix, bitmapWidth, bitmapHeight);
        paint.getShader().setLocalMatrix(shaderMatrix);
    }

    @Override
    protected void drawAvatar(Canvas canvas, RectF bounds) {
        if (bitmap != null) {
            // The shader fills the oval, so the image is clipped to the oval inscribed in bounds.
            canvas.drawOval(bounds, paint);
        } else {
            placeholder.draw(canvas);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        super.setAlpha(alpha);
        placeholder.setAlpha(alpha);
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        super.setColorFilter(colorFilter);
        placeholder.setColorFilter(colorFilter);
        paint.setColorFilter(colorFilter);
    }

    private final AvatarImageLoader.LoadListener loadListener = new AvatarImageLoader.LoadListener() {
        @Override
        void onBitmapLoaded(Bitmap bitmap) {
            applyBitmap(bitmap);
        }
    };
}
