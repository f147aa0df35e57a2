/*
 * Encodes an Android Bitmap as an in-memory BMP file: a 14-byte file header, a 40-byte info
 * header, a 256-entry grey palette in greyscale mode, then the pixel rows. generateBitmap first
 * works out the sizes, then fills the little-endian header fields through putInt, and finally
 * copies the pixels one row at a time. Greyscale writes one weighted-luma byte per pixel; colour
 * writes three bytes per pixel in blue, green, red order.
 */
package com.solvilio.dataman.sdk;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Writes a Bitmap as the bytes of a BMP file, which BitmapFactory decodes.
 */
class BitmapGenerator {
    private static final int FILE_HEADER_SIZE = 14;
    private static final int INFO_HEADER_SIZE = 40;

    private BitmapGenerator() {
    }

    /**
     * @param greyscale true for 8-bit grey with a 256-entry palette, false for 24-bit colour
     */
    static byte[] generateBitmap(Bitmap image, boolean greyscale) {
        int width = image.getWidth();
        int height = image.getHeight();
        int bitsPerPixel = greyscale ? 8 : 24;
        int paletteSize = greyscale ? 256 * 4 : 0;
        // Each row is padded to a multiple of 4 bytes: a colour width of 10 gives 30 bytes, and
        // (30 + 3) & ~3 = 32.
        int rowSize = ((width * bitsPerPixel / 8) + 3) & ~3;
        // Greyscale: 14 + 40 + 1024 = 1078; colour: 54.
        int dataOffset = FILE_HEADER_SIZE + INFO_HEADER_SIZE + paletteSize;
        byte[] bmp = new byte[dataOffset + rowSize * height];

        bmp[0] = 'B';
        bmp[1] = 'M';
        putInt(bmp, 2, bmp.length);
        putInt(bmp, 10, dataOffset);
        putInt(bmp, 14, INFO_HEADER_SIZE);
        putInt(bmp, 18, width);
        putInt(bmp, 22, height);
        // Planes at 26 and bit count at 28; compression at 30 stays 0 from the zeroed array.
        bmp[26] = 1;
        bmp[28] = (byte) bitsPerPixel;
        putInt(bmp, 34, rowSize * height);
        if (greyscale) {
            // Colours-used field at offset 46.
            putInt(bmp, 46, 256);
            for (int i = 0; i < 256; i++) {
                int p = FILE_HEADER_SIZE + INFO_HEADER_SIZE + i * 4;
                // Palette entries are blue, green, red, reserved; grey level i sets all three to
                // i, and reserved stays 0.
                bmp[p] = bmp[p + 1] = bmp[p + 2] = (byte) i;
            }
        }

        int[] pixels = new int[width];
        for (int y = 0; y < height; y++) {
            // Only one row of ints is held at a time.
            image.getPixels(pixels, 0, width, 0, y, width, 1);
            // Rows are stored bottom-up.
            int row = dataOffset + (height - 1 - y) * rowSize;
            for (int x = 0; x < width; x++) {
                int c = pixels[x];
                if (greyscale) {
                    // The weights sum to 1000, so white (255, 255, 255) gives 255; alpha is
                    // dropped.
                    bmp[row + x] = (byte) ((Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000);
                } else {
                    bmp[row + x * 3] = (byte) Color.blue(c);
                    bmp[row + x * 3 + 1] = (byte) Color.green(c);
                    bmp[row + x * 3 + 2] = (byte) Color.red(c);
                }
            }
        }
        return bmp;
    }

    /**
     * Writes the four bytes of value low byte first.
     */
    private static void putInt(byte[] b, int offset, int value) {
        b[offset] = (byte) value;
        b[offset + 1] = (byte) (value >> 8);
        b[offset + 2] = (byte) (value >> 16);
        b[offset + 3] = (byte) (value >> 24);
    }
}
