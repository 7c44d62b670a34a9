/*
 * Keeps a zoom between 1 and 4 and a pan offset from center for content shown in a viewport. Every
 * change passes through clamp, so oversized content keeps covering the viewport and smaller
 * content stays centered. All sizes start at zero, so size must be called before panning or
 * mapping coordinates.
 */
package com.calvanex.display;

/**
 * Zoomable, pannable viewport centered on the content. Optional edge following shifts the view so
 * a followed point stays inside a margin, without changing the current scale.
 */
public final class ViewportPolicy {
    public float zoom = 1f, x, y;
    private float vw, vh, cw, ch;

    public void size(float viewportW, float viewportH, float contentW, float contentH) {
        vw = viewportW; vh = viewportH; cw = contentW; ch = contentH; clamp();
    }

    public void scale(float factor) {
        if (!Float.isFinite(factor) || factor <= 0f) return;
        zoom = Math.max(1f, Math.min(4f, zoom * factor));
        clamp();
    }

    public boolean canPan() {
        // The half-pixel slack stops rounding from enabling panning when the content only just
        // fits.
        return vw > 0f && vh > 0f && (cw * zoom > vw + .5f || ch * zoom > vh + .5f);
    }

    public void pan(float dx, float dy) {
        if (!canPan()) return;
        x += dx; y += dy; clamp();
    }

    public boolean follow(float tx, float ty, boolean enabled) {
        if (!enabled || !canPan() || !Float.isFinite(tx) || !Float.isFinite(ty) || tx < 0f || tx > 1f || ty < 0f || ty > 1f) return false;
        // The margin is 12% of the viewport side, capped at 48 px; a 300 px side gets 36.
        float oldX = x, oldY = y, marginX = Math.min(48f, vw * .12f), marginY = Math.min(48f, vh * .12f);
        float px = vw / 2f + x + (tx - .5f) * cw * zoom, py = vh / 2f + y + (ty - .5f) * ch * zoom;
        if (px < marginX) x += marginX - px; else if (px > vw - marginX) x += vw - marginX - px;
        if (py < marginY) y += marginY - py; else if (py > vh - marginY) y += vh - marginY - py;
        clamp();
        return x != oldX || y != oldY;
    }

    public float sourceX(float screenX) { return (screenX - vw / 2f - x) / (cw * zoom) + .5f; }
    public float sourceY(float screenY) { return (screenY - vh / 2f - y) / (ch * zoom) + .5f; }

    private void clamp() {
        // The allowed offset is half the overflow: content 1000 wide at zoom 2 in a 1200 viewport
        // may move 400 either way.
        float maxX = Math.max(0f, (cw * zoom - vw) / 2f), maxY = Math.max(0f, (ch * zoom - vh) / 2f);
        x = Math.max(-maxX, Math.min(maxX, x));
        y = Math.max(-maxY, Math.min(maxY, y));
    }
}
