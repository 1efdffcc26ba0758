/*
 * Holds an image path, an encoded string and a size as independent fields; setters store values
 * unchecked, and nothing here derives size from the other two.
 */
package com.tortavia.ims.bean;

public class ImageDetails {
    String imagePath;
    String encodingString;
    int size;

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getEncodingString() {
        return encodingString;
    }

    public void setEncodingString(String encodingString) {
        this.encodingString = encodingString;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
