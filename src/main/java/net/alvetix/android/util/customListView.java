/*
 * ListView whose touch handling skips some events. Move and up events always reach ListView's own
 * handling. Other events, such as down, that land above the bottom of the first visible child are
 * not consumed, so the list does not start handling them there. Two private helpers search a view
 * tree: one collects views whose tag equals a string, the other finds the leaf view whose
 * on-screen area contains a point.
 */
package net.alvetix.android.util;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

public class customListView extends ListView {
	
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	int action = event.getAction();
    	// Move and up go straight to ListView, so a gesture that began elsewhere still scrolls and
    	// finishes normally.
    	if (action == MotionEvent.ACTION_MOVE)
    		return super.onTouchEvent(event);
    	
    	if (event.getAction() == MotionEvent.ACTION_UP)
    		return super.onTouchEvent(event);	
    	
    	if (getChildAt(0) != null) {
    		
        // The bound is the first child's declared layout height plus its top. With top -20 and
        // height 100, events with y below 80 are refused. A WRAP_CONTENT (-2) or MATCH_PARENT (-1)
        // height puts the bound just above the child's top.
        if(event.getY() < getChildAt(0).getLayoutParams().height + getChildAt(0).getTop()){
            //child is at the top
            Log.i("otgore sme!","az");
            // Returning false leaves the event unconsumed, so the parent view can handle it.
            return false;
        }else{
            Log.i("zz","zzza: " + getChildAt(0).getTop());
        }
    	}
        
        return super.onTouchEvent(event);
    }

    
    
    /**
     * Required constructor.
     */
    public customListView(Context context, AttributeSet attrs) {
      super(context, attrs);
    }
	
	public customListView(Context context, AttributeSet attrs, int defStyle) {
		  super(context, attrs, defStyle);
		}


        /**
         * Depth-first search: a group's matching descendants are added before the group itself is
         * checked, and tags are compared with equals against the string.
         */
        private static ArrayList<View> getViewsByTag(ViewGroup root, String tag){
            ArrayList<View> views = new ArrayList<View>();
            final int childCount = root.getChildCount();
            for (int i = 0; i < childCount; i++) {
                final View child = root.getChildAt(i);
                if (child instanceof ViewGroup) {
                    views.addAll(getViewsByTag((ViewGroup) child, tag));
                }
                final Object tagObj = child.getTag();
                if (tagObj != null && tagObj.equals(tag)) {
                    views.add(child);
                }

            }
            return views;

        }
        /**
         * Only leaf views are tested, so a ViewGroup itself is never returned. The first match in
         * child order wins. The x and y values must be screen coordinates, because
         * getGlobalVisibleRect reports a rectangle in that space.
         */
        private View findViewAtPosition(View parent, int x, int y) {
            if (parent instanceof ViewGroup) {
                ViewGroup parentViewGroup = (ViewGroup) parent;
                for (int i = 0; i < parentViewGroup.getChildCount(); i++) {
                    View child = parentViewGroup.getChildAt(i);

                    View result = findViewAtPosition(child, x, y);
                    if (result != null) {
                        return result;
                    }
                }

                return null;
            } else {
                Rect viewRect = new Rect();
                parent.getGlobalVisibleRect(viewRect);
                if (viewRect.contains(x, y)) {
                    return parent;
                } else {
                    return null;
                }
            }
        }


    
    
    
}
