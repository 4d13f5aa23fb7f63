/*
 * Carries one picked picture's path back through an Intent; being Serializable lets single Photos
 * and ArrayLists of them travel as extras.
 */
package com.garvorix.android.photoview.entity;

import java.io.Serializable;

/** A picked picture: its absolute path on the device. */
public class Photo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String photoPath;

    public Photo(String photoPath) {
        this.photoPath = photoPath;
    }

    public String getPhotoPath() {
        return photoPath;
    }
}
