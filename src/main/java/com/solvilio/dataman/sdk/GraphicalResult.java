package com.solvilio.dataman.sdk;

/**
 * The image and SVG of one frame, under the frame's result id.
 */
class GraphicalResult {
    /**
     * The frame's result id; the image bytes and the SVG text kept here both belong to it.
     */
    private int id;
    private byte[] imageData;
    private String imageGraphicsData;

    int getID() {
        return id;
    }

    void setID(int id) {
        this.id = id;
    }

    /**
     * Returns the array it was given, not a copy.
     */
    byte[] getImageData() {
        return imageData;
    }

    void setImageData(byte[] imageData) {
        this.imageData = imageData;
    }

    String getImageGraphicsData() {
        return imageGraphicsData;
    }

    void setImageGraphicsData(String imageGraphicsData) {
        this.imageGraphicsData = imageGraphicsData;
    }
}
