/*
 * Keeps an 8-bit image as one byte per pixel, with width times height bytes in one array fixed at
 * construction.
 */
package com.solvilio.dataman.sdk;

/**
 * An 8-bit grey image; getPixels returns the live buffer.
 */
class ImageInfo {
    private final int width;
    private final int height;
    private final byte[] pixels;

    ImageInfo(int width, int height) {
        this.width = width;
        this.height = height;
        // For example, 4 by 3 gives 12 bytes, all zero.
        this.pixels = new byte[width * height];
    }

    byte[] getPixels() {
        return pixels;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }
}
