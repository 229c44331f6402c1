package com.mivorio.dev413647.app964188;

/**
 * The largest bitmap the hardware canvas draws, recorded by MaxTextureSizeLinearLayout.
 */
public class BitmapLimits {
    public static int width;
    public static int height;
}
