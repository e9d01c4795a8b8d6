/*
 * Loads a local image file into an ImageView with Glide. Centre crop, placeholder, error drawable
 * and high priority are set through a RequestOptions object that is applied to the request.
 */
package com.android.thinkive.secondlibrary;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

public class Glide411 {
    public static void loadImage(Context context, ImageView imageView, File file, int placeHolder, int error){
        RequestOptions requestOptions = new RequestOptions().centerCrop()
                .placeholder(placeHolder).error(error)
                .priority(Priority.HIGH);
        Glide.with(context).load(file).apply(requestOptions).into(imageView);
    }
}
