// A small stand-in for the third-party segmented-control widget, written from the app's callers.
package com.chuk.vuk;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

/**
 * A RadioGroup of RadioButtons shown as segments. Only one segment is checked at a time.
 */
public class SegmentedGroup extends RadioGroup {

	public SegmentedGroup(Context context) {
		super(context);
	}

	public SegmentedGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
