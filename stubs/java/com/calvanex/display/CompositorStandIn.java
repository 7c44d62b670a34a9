/*
 * Stand-in for the part of a phone's window compositor that gives each SurfaceView its surface.
 * Robolectric's SurfaceView holder has no surface and calls no callback, so once an activity is
 * on screen this hands each SurfaceView a valid Surface (over a SurfaceTexture) of the view's size,
 * which its holder then returns (Screen, named in robolectric.properties), reports size changes,
 * and takes the surface away when the activity stops: a pause that leaves the window visible, as
 * under a permission dialog, keeps it.
 */
package com.calvanex.display;

import android.app.Activity;
import android.app.Application;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

public final class CompositorStandIn implements Application.ActivityLifecycleCallbacks {
    private static final Map<SurfaceView, Holder> shown = new WeakHashMap<>();

    /** A SurfaceView whose holder is the shown one, with its surface, while the compositor shows it. */
    @Implements(SurfaceView.class)
    public static class Screen extends ShadowSurfaceView {
        @Override @Implementation
        protected SurfaceHolder getHolder() {
            Holder holder = shown.get((SurfaceView) realView);
            return holder != null ? holder : super.getHolder();
        }
    }

    /** The holder handed to callbacks: the view's own holder with a real surface. */
    private static final class Holder implements SurfaceHolder {
        final SurfaceView view;
        final Surface surface = new Surface(new SurfaceTexture(0));
        int width, height;

        Holder(SurfaceView view) { this.view = view; }

        private ShadowSurfaceView.FakeSurfaceHolder fake() {
            return ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
        }

        List<Callback> callbacks() { return new ArrayList<>(fake().getCallbacks()); }

        @Override public void addCallback(Callback callback) { fake().addCallback(callback); }
        @Override public void removeCallback(Callback callback) { fake().removeCallback(callback); }
        @Override public boolean isCreating() { return false; }
        @Override public void setType(int type) { }
        @Override public void setFixedSize(int w, int h) { }
        @Override public void setSizeFromLayout() { }
        @Override public void setFormat(int format) { }
        @Override public void setKeepScreenOn(boolean screenOn) { }
        @Override public Canvas lockCanvas() { return null; }
        @Override public Canvas lockCanvas(Rect dirty) { return null; }
        @Override public void unlockCanvasAndPost(Canvas canvas) { }
        @Override public Rect getSurfaceFrame() { return new Rect(0, 0, width, height); }
        @Override public Surface getSurface() { return surface; }
    }

    @Override public void onActivityResumed(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.post(() -> compose(root));
    }

    /** Gives each SurfaceView its surface, and tells of size changes, after every layout. */
    private void compose(View root) {
        for (SurfaceView view : surfaceViews(root, new ArrayList<>())) {
            Holder holder = shown.get(view);
            if (holder == null) {
                holder = new Holder(view);
                shown.put(view, holder);
                for (SurfaceHolder.Callback callback : holder.callbacks()) callback.surfaceCreated(holder);
                Holder created = holder;
                view.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> resized(created));
            }
            resized(holder);
        }
    }

    private static void resized(Holder holder) {
        int width = holder.view.getWidth(), height = holder.view.getHeight();
        if (width == holder.width && height == holder.height) return;
        holder.width = width;
        holder.height = height;
        for (SurfaceHolder.Callback callback : holder.callbacks()) {
            callback.surfaceChanged(holder, PixelFormat.RGBX_8888, width, height);
        }
    }

    @Override public void onActivityStopped(Activity activity) {
        for (SurfaceView view : surfaceViews(activity.getWindow().getDecorView(), new ArrayList<>())) {
            Holder holder = shown.remove(view);
            if (holder == null) continue;
            for (SurfaceHolder.Callback callback : holder.callbacks()) callback.surfaceDestroyed(holder);
            holder.surface.release();
        }
    }

    private static List<SurfaceView> surfaceViews(View view, List<SurfaceView> out) {
        if (view instanceof SurfaceView) out.add((SurfaceView) view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) surfaceViews(group.getChildAt(i), out);
        }
        return out;
    }

    @Override public void onActivityCreated(Activity activity, Bundle state) { }
    @Override public void onActivityStarted(Activity activity) { }
    @Override public void onActivityPaused(Activity activity) { }
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
    @Override public void onActivityDestroyed(Activity activity) { }
}
