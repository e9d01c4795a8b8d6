/*
 * Loads a local image file into an ImageView with Glide, centre-cropped. It shows the placeholder
 * while loading and the error drawable on failure.
 */
package com.android.thinkive.secondlibrary;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.File;

public class Glide370 {
    public static void loadImage(Context context, ImageView imageView, File file, int placeHolder, int error){
        Glide.with(context).load(file).centerCrop().placeholder(placeHolder).error(error).into(imageView);
    }
}
