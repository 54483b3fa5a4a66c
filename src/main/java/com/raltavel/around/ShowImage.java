package com.raltavel.around;

/**
 * Full-screen tutorial image named by the extra image.
 */
public class ShowImage extends BaseActivity {
}
