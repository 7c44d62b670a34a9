/*
 * Animates a waiting badge without an animator: while running, each onDraw posts the next frame
 * and derives the rotation from elapsed uptime. The loop stops posting when setRunning(false) is
 * called, the view detaches, or it is no longer shown. Shaders and the badge clip path are rebuilt
 * in onSizeChanged, and all geometry scales with the shorter side.
 */
package com.calvanex.display;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;

/** Animated waiting indicator: a glow, a rotating ring and the launcher foreground in a round badge. */
final class WaitingLogoView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Drawable logo;
    private final Path badge = new Path();
    private long started;
    private boolean running;
    private Shader glow;
    private Shader ring;

    WaitingLogoView(Context context) {
        super(context);
        // The logo is looked up by name at runtime; if it is absent the id is 0 and the view draws
        // without it.
        int id = getResources().getIdentifier("ic_launcher_foreground", "mipmap", context.getPackageName());
        logo = id == 0 ? null : getResources().getDrawable(id, context.getTheme());
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    void setRunning(boolean value) {
        // On API 26 and up, a system setting that disables animators keeps the view static, with
        // the arc drawn at phase 0.
        boolean allowed = Build.VERSION.SDK_INT < 26 || ValueAnimator.areAnimatorsEnabled();
        value = value && allowed;
        // The start time resets only on a real change, so repeated calls do not make the rotation
        // jump.
        if (running == value) return;
        running = value;
        if (value) {
            started = SystemClock.uptimeMillis();
            postInvalidateOnAnimation();
        } else invalidate();
    }

    /**
     * Clearing running ends the redraw loop; a later setRunning(true) starts it again.
     */
    @Override protected void onDetachedFromWindow() { running = false; super.onDetachedFromWindow(); }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        float size = Math.min(w, h), cx = w / 2f, cy = h / 2f;
        badge.reset();
        badge.addCircle(cx, cy, size * .29f, Path.Direction.CW);
        // Shaders are built only for a non-empty size; onDraw returns early otherwise.
        if (size > 0) {
            glow = new RadialGradient(cx, cy, size * .49f, new int[]{0x405b9dff, 0x105b9dff, 0x005b9dff}, new float[]{0f, .63f, 1f}, Shader.TileMode.CLAMP);
            ring = new SweepGradient(cx, cy, new int[]{0x005da7ff, 0x205da7ff, 0xffb5d5ff, 0xff689fff}, new float[]{0f, .30f, .78f, 1f});
        }
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight()), cx = getWidth() / 2f, cy = getHeight() / 2f;
        if (size <= 0) return;
        float ringR = size * .43f;
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(255);
        paint.setShader(glow);
        canvas.drawCircle(cx, cy, size * .49f, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(2f, size * .009f));
        paint.setColor(0x386f9bcc);
        canvas.drawCircle(cx, cy, ringR, paint);

        // The phase is the fraction of a 2200 ms turn since start: after 550 ms it is 0.25, a 90°
        // rotation.
        float phase = running ? ((SystemClock.uptimeMillis() - started) % 2200L) / 2200f : 0f;
        paint.setAlpha(255);
        paint.setShader(ring);
        paint.setStrokeWidth(Math.max(2f, size * .014f));
        paint.setStrokeCap(Paint.Cap.ROUND);
        int save = canvas.save();
        canvas.rotate(phase * 360f, cx, cy);
        canvas.drawArc(cx - ringR, cy - ringR, cx + ringR, cy + ringR, 0f, 285f, false, paint);
        canvas.restoreToCount(save);
        paint.setShader(null);
        paint.setStrokeCap(Paint.Cap.BUTT);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xfff8fbff);
        canvas.drawCircle(cx, cy, size * .29f, paint);
        if (logo != null) {
            int clip = canvas.save();
            canvas.clipPath(badge);
            // The logo bounds are wider than the badge (radius 0.5 against 0.29 of the size), and
            // the clip trims the logo to the circle.
            int logoRadius = (int)(size * .50f);
            logo.setBounds((int)cx - logoRadius, (int)cy - logoRadius, (int)cx + logoRadius, (int)cy + logoRadius);
            logo.draw(canvas);
            canvas.restoreToCount(clip);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0x60dcecff);
        paint.setStrokeWidth(Math.max(1f, size * .005f));
        canvas.drawCircle(cx, cy, size * .29f, paint);

        // Each frame schedules the next only while the view is running and visible.
        if (running && isShown()) postInvalidateOnAnimation();
    }
}
