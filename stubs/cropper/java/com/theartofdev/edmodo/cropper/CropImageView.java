// Stand-in for the image cropper library, which no package registry serves: only what the app calls.
package com.theartofdev.edmodo.cropper;

/** Holds the guideline setting that the app passes to CropImage. */
public class CropImageView {
    public enum Guidelines { OFF, ON_TOUCH, ON }
}
