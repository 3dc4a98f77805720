/*
 * Text view that loads a font bundled in assets each time it is constructed and applies it.
 */
package com.briverel.andmovie.custom_views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class MyTextview extends TextView {

    public MyTextview(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/FaberSansPro45reduced.otf"));
    }
}
