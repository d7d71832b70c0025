/*
 * Pairs the preview bitmap of a grid cell, fixed when the object is built, with a caption that
 * this class never sets.
 */
package com.quameto.android.solitaires;

import android.graphics.Bitmap;

/**
 * One cell of the picker grids: a preview bitmap and an optional caption.
 */
class RecyclerItemObject {
    private final Bitmap image;
    private String name;

    RecyclerItemObject(Bitmap image) {
        this.image = image;
    }

    Bitmap getImage() {
        return image;
    }

    String getName() {
        return name;
    }
}
