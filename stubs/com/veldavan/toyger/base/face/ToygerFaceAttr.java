package com.veldavan.toyger.base.face;

/**
 * Stand-in for the face engine's face attributes, as the stand-in engine measures them.
 */
public class ToygerFaceAttr {
    public boolean hasFace;
    /** 0 to 1 */
    public float quality;
    /** mean luminance inside the ellipse, 0 to 255 */
    public float brightness;
    /** luminance standard deviation inside the ellipse */
    public float contrast;

    @Override
    public String toString() {
        return "hasFace=" + hasFace + ",quality=" + quality + ",brightness=" + brightness + ",contrast=" + contrast;
    }
}
