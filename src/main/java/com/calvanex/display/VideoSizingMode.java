/*
 * Maps a stored raw name to a sizing mode and computes where the source picture sits on the stage,
 * always centered. The result is a Geometry whose methods convert between normalized source
 * coordinates and stage pixels.
 */
package com.calvanex.display;

/**
 * 显示画面体积模式。
 *
 * 这里只描述源视频应该占据舞台的比例。
 */
public enum VideoSizingMode {
    /** 完整保留源画面，不裁剪，可能留出黑边。 */
    FIT("fit", "保持比例", "完整显示画面，可能留黑边"),
    /** 完整铺满画布，源画面比例可能改变。 */
    STRETCH("stretch", "完整铺满", "铺满屏幕，画面比例可能改变"),
    /** 等比铺满但裁切超出部分，始终填满画布且不拉伸。 */
    FILL("fill", "等比铺满", "保持比例铺满，超出部分会被裁切");

    public final String rawName, label, description;

    VideoSizingMode(String rawName, String label, String description) {
        this.rawName = rawName; this.label = label; this.description = description;
    }

    /** 未知或损坏的值回退为无裁切的完整铺满。 */
    public static VideoSizingMode fromRawName(String value) {
        // A null or unmatched name falls through to STRETCH.
        for (VideoSizingMode mode : values()) if (mode.rawName.equals(value)) return mode;
        return STRETCH;
    }

    public Geometry geometry(int sourceWidth, int sourceHeight, int stageWidth, int stageHeight) {
        // Source sides are floored at 1 to avoid dividing by zero; an empty stage yields an empty
        // rectangle.
        float sw = Math.max(1, sourceWidth), sh = Math.max(1, sourceHeight);
        float tw = Math.max(0, stageWidth), th = Math.max(0, stageHeight);
        if (tw == 0 || th == 0) return new Geometry(0, 0, 0, 0);
        float destinationWidth, destinationHeight;
        if (this == STRETCH) {
            destinationWidth = tw;
            destinationHeight = th;
        } else {
            // FIT takes the smaller ratio and FILL the larger. A 1920x1080 source on a 1000x1000
            // stage gives 1000x562.5 at top 218.75 for FIT, and 1777.8x1000 at left -388.9 for
            // FILL.
            float scale = this == FIT ? Math.min(tw / sw, th / sh) : Math.max(tw / sw, th / sh);
            destinationWidth = sw * scale;
            destinationHeight = sh * scale;
        }
        return new Geometry((stageWidth - destinationWidth) / 2f, (stageHeight - destinationHeight) / 2f,
                destinationWidth, destinationHeight);
    }

    /** 当前布局中的源画面矩形；FILL 时故意允许超过 stageWidth/stageHeight。 */
    public static final class Geometry {
        public final float left, top, width, height;
        private Geometry(float left, float top, float width, float height) { this.left = left; this.top = top; this.width = width; this.height = height; }
        /**
         * Source coordinates are fractions of the picture, with 0 at one edge and 1 at the other.
         */
        public float stageX(float sourceX) { return left + sourceX * width; }
        public float stageY(float sourceY) { return top + sourceY * height; }
        /** 画面矩形为空时返回 NaN。 */
        public float sourceX(float stageX) { return width > 0f ? (stageX - left) / width : Float.NaN; }
        public float sourceY(float stageY) { return height > 0f ? (stageY - top) / height : Float.NaN; }
    }
}
