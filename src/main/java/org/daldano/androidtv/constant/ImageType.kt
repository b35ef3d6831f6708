/*
 * The card image shapes; for POSTER, CardPresenter makes the image two thirds as wide as it is
 * high.
 */
package org.daldano.androidtv.constant

enum class ImageType { POSTER }
