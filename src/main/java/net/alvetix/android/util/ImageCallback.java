/*
 * Callback that receives a loaded Drawable along with the URL it came from.
 */
package net.alvetix.android.util;

import android.graphics.drawable.Drawable;

public interface ImageCallback
{
	
    public void imageLoaded(Drawable image, String url);
   }
