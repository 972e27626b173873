package com.Wellano.newsongs;

/**
 * The app's styleable attribute arrays.
 */
final class Styles
{
    static final class Styleable
    {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
