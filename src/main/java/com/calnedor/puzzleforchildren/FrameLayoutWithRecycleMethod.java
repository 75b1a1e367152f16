package com.calnedor.puzzleforchildren;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Frame layout that remembers the views given scaled images, so that it can free those images.
 */
public class FrameLayoutWithRecycleMethod extends FrameLayout {
    private final List<View> recyclableViews = new ArrayList<>();

    public FrameLayoutWithRecycleMethod(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addRecyclableView(View view) {
        recyclableViews.add(view);
    }

    public Iterable<View> getViewsWithImagesToRecycle() {
        return recyclableViews;
    }

    /**
     * Frees the backgrounds and image drawables of the remembered views.
     */
    public void recycle() {
        for (View view : recyclableViews) {
            GameUtils.recycleBackground(view);
            if (view instanceof ImageView) {
                Drawable image = ((ImageView) view).getDrawable();
                ((ImageView) view).setImageDrawable(null);
                if (image instanceof BitmapDrawable) {
                    ((BitmapDrawable) image).getBitmap().recycle();
                }
            }
        }
        recyclableViews.clear();
    }
}
