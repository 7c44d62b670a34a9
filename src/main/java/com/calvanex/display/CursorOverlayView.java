/*
 * Draws a mouse cursor over a video view, either as a PNG sprite received as base64 or as a
 * built-in arrow. Static helpers vet the base64 text, the decoded PNG and the sprite's size and
 * anchor metrics before any Bitmap is kept. setViewport copies the video view's position, size and
 * transform, setState supplies the normalized cursor, and setCursorEnabled toggles display; each
 * schedules a redraw. Nothing is drawn until a viewport with positive size has been set.
 */
package com.calvanex.display;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

public final class CursorOverlayView extends View {
    public static final int MAX_BITMAP_EDGE = 512;
    /**
     * 1 << 20 is 1,048,576 bytes; a 512 by 512 ARGB_8888 bitmap at four bytes per pixel needs
     * exactly that, so the edge and byte caps line up.
     */
    public static final int MAX_BITMAP_BYTES = 1 << 20;
    public static final int MAX_PNG_BYTES = 24_000;
    public static final int MAX_BASE64_LENGTH = 32768;

    /**
     * Immutable cursor snapshot: x and y, nw and nh are fractions of the video width and height,
     * and ax and ay place the hotspot inside the sprite as fractions of its size.
     */
    public static final class State {
        public final float x;
        public final float y;
        public final boolean visible;
        public final long sequence;
        public final Bitmap image;
        public final float nw;
        public final float nh;
        public final float ax;
        public final float ay;

        public State(float x, float y, boolean visible, long sequence, Bitmap image, float nw, float nh, float ax, float ay) {
            this.x = x;
            this.y = y;
            this.visible = visible;
            this.sequence = sequence;
            this.image = image;
            this.nw = nw;
            this.nh = nh;
            this.ax = ax;
            this.ay = ay;
        }

        public static State empty() {
            return new State(0f, 0f, false, -1, null, 0f, 0f, 0f, 0f);
        }
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Matrix videoMatrix = new Matrix();
    private final RectF spriteRect = new RectF();
    private final Path arrow = new Path();

    private State state = State.empty();
    private float videoLeft;
    private float videoTop;
    private float videoWidth;
    private float videoHeight;
    private boolean cursorEnabled;

    public CursorOverlayView(Context context) {
        super(context);
        // The overlay takes no clicks, focus or accessibility role, so input and assistive
        // services reach the views beneath it.
        setClickable(false);
        setLongClickable(false);
        setFocusable(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setWillNotDraw(false);
        // Arrow outline in dp with its tip at the origin, which becomes the hotspot; it spans 17
        // by 25 units before density scaling.
        arrow.moveTo(0f, 0f);
        arrow.lineTo(0f, 21f);
        arrow.lineTo(5.5f, 16f);
        arrow.lineTo(10f, 25f);
        arrow.lineTo(14f, 23f);
        arrow.lineTo(9.5f, 14f);
        arrow.lineTo(17f, 14f);
        arrow.close();
    }

    public static boolean unit(float value) {
        return !Float.isNaN(value) && !Float.isInfinite(value) && value >= 0f && value <= 1f;
    }

    public static boolean validImageMetrics(float nw, float nh, float ax, float ay) {
        // The lower bound rejects sprites of zero width or height; anchors may sit on the sprite
        // edge at exactly 0 or 1.
        return unit(nw) && unit(nh) && nw >= .000001f && nh >= .000001f && unit(ax) && unit(ay);
    }

    public static Bitmap decodePng(String base64) {
        // Cheap text checks run before decoding: only the standard base64 alphabet and padding
        // pass, so line breaks, spaces and URL-safe characters return null.
        if (base64 == null || base64.length() == 0 || base64.length() > MAX_BASE64_LENGTH) return null;
        for (int i = 0; i < base64.length(); i++) {
            char ch = base64.charAt(i);
            if (!((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9') || ch == '+' || ch == '/' || ch == '=')) return null;
        }
        try {
            byte[] data = Base64.decode(base64, Base64.NO_WRAP);
            if (data.length < 8 || data.length >= MAX_PNG_BYTES) return null;
            byte[] signature = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};
            for (int i = 0; i < signature.length; i++) {
                if (data[i] != signature[i]) return null;
            }
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // A bounds-only decode reads the header without allocating pixels, so dimensions,
            // image type and memory size are checked before the full decode.
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || bounds.outWidth > MAX_BITMAP_EDGE || bounds.outHeight > MAX_BITMAP_EDGE ||
                    !"image/png".equals(bounds.outMimeType) || (long) bounds.outWidth * bounds.outHeight * 4L > MAX_BITMAP_BYTES) return null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // inScaled false keeps the image at its stored pixel size instead of scaling it for
            // screen density.
            options.inScaled = false;
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            if (bitmap == null) return null;
            // The decoded bitmap is checked again by its actual allocation; a rejected one is
            // recycled so its pixel memory is released.
            if (!validBitmap(bitmap)) {
                bitmap.recycle();
                return null;
            }
            return bitmap;
        } catch (IllegalArgumentException | OutOfMemoryError e) {
            return null;
        }
    }

    public static boolean validBitmap(Bitmap bitmap) {
        return bitmap != null && !bitmap.isRecycled() && bitmap.getWidth() > 0 && bitmap.getHeight() > 0 &&
                bitmap.getWidth() <= MAX_BITMAP_EDGE && bitmap.getHeight() <= MAX_BITMAP_EDGE &&
                bitmap.getAllocationByteCount() <= MAX_BITMAP_BYTES;
    }

    public static Bitmap decodeImage(String base64, float nw, float nh, float ax, float ay) {
        return validImageMetrics(nw, nh, ax, ay) ? decodePng(base64) : null;
    }

    public void setViewport(View video) {
        // Left and top are in the video's parent coordinates; onDraw translates by them and then
        // applies the copied matrix.
        videoLeft = video.getLeft();
        videoTop = video.getTop();
        videoWidth = video.getWidth();
        videoHeight = video.getHeight();
        // Mirror the video view's own transform.
        videoMatrix.set(video.getMatrix());
        postInvalidateOnAnimation();
    }

    public void setCursorEnabled(boolean enabled) {
        cursorEnabled = enabled;
        setVisibility(enabled ? VISIBLE : INVISIBLE);
        postInvalidateOnAnimation();
    }

    public void setState(State next) {
        state = next == null ? State.empty() : next;
        postInvalidateOnAnimation();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        State current = state;
        // Skips drawing when disabled, hidden, outside the unit range, or before the viewport has
        // a positive size.
        if (!cursorEnabled || !current.visible || !unit(current.x) || !unit(current.y) || videoWidth <= 0f || videoHeight <= 0f) return;
        int save = canvas.save();
        // Match the video view's transform before mapping normalized positions.
        canvas.translate(videoLeft, videoTop);
        canvas.concat(videoMatrix);
        // Clipping to the video rectangle hides any part of the sprite or arrow that overhangs its
        // edges.
        canvas.clipRect(0f, 0f, videoWidth, videoHeight);
        float hotspotX = current.x * videoWidth;
        float hotspotY = current.y * videoHeight;
        if (validBitmap(current.image) && validImageMetrics(current.nw, current.nh, current.ax, current.ay)) {
            float spriteWidth = current.nw * videoWidth;
            float spriteHeight = current.nh * videoHeight;
            // The anchor lands on the hotspot: with video width 1000, x 0.5, nw 0.032 and ax 0.25,
            // the hotspot is at 500 and the 32-wide sprite spans 492 to 524.
            spriteRect.set(hotspotX - current.ax * spriteWidth, hotspotY - current.ay * spriteHeight,
                    hotspotX + (1f - current.ax) * spriteWidth, hotspotY + (1f - current.ay) * spriteHeight);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawBitmap(current.image, null, spriteRect, paint);
        } else {
            // Fallback arrow: its tip moves to the hotspot and its dp outline is scaled by display
            // density, so its size is in dp rather than a fraction of the video like a sprite.
            canvas.translate(hotspotX, hotspotY);
            float density = getResources().getDisplayMetrics().density;
            canvas.scale(density, density);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.BLACK);
            canvas.drawPath(arrow, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.5f);
            paint.setColor(Color.WHITE);
            canvas.drawPath(arrow, paint);
        }
        canvas.restoreToCount(save);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false; // keep the overlay inert
    }
}
