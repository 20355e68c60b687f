/*
 * ImageView that fills the width it is given and picks its height from the drawable's aspect
 * ratio. On the first measure with a nonzero height, it stores that height in the shared
 * Main.default_image_height and makes the trailerView WebView taller if it is shorter.
 */
package net.alvetix.android.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import net.alvetix.android.Main;
import net.alvetix.android.R;

public class customImageView extends ImageView {
    

    public customImageView(Context context) {
        super(context);
    }

    public customImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public customImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

    	try {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Multiplying before dividing keeps integer precision. For example, width 480 with a
        // 640x360 drawable gives 480*360/640 = 270.
        int height = width * getDrawable().getIntrinsicHeight() / getDrawable().getIntrinsicWidth();
        setMeasuredDimension(width, height);
        WebView v = (WebView)getRootView().findViewById(R.id.trailerView);
        ViewGroup.MarginLayoutParams params=(ViewGroup.MarginLayoutParams)v.getLayoutParams();
        // The static field is shared by all instances, so only the first nonzero measurement is
        // recorded and can resize the WebView.
        if(Main.default_image_height == 0 && height != 0) {
        	if (height > v.getHeight()) {
        		params.height = height;
        		v.setLayoutParams(params);
        	}
        	Main.default_image_height = height;
        }
        

    	}
    	catch (RuntimeException e) {
    		// Any runtime failure collapses the view to 0x0 instead of failing layout. This
    		// includes a missing drawable, a zero intrinsic width, a missing trailerView, or
    		// layout params that are not margin params.
    		setMeasuredDimension(0,0);
    	}
    }

    
}
