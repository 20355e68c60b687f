package net.alvetix.android;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * A see-through layer over a screen that shows tooltips next to other views. Only the bubbles
 * take touches; the layer itself is not clickable, so touches elsewhere reach the views below.
 */
public class ToolTipRelativeLayout extends RelativeLayout {

	public ToolTipRelativeLayout(Context context) {
		super(context);
	}

	public ToolTipRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ToolTipRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Adds a bubble with the tooltip's text on its colour. It stays hidden until the anchor is laid
	 * out and shown, then sits below the anchor, or above it when there is no room below. A tap
	 * removes it and stores "tip" + id = 1, so it is not shown again.
	 */
	public void showToolTipForView(final ToolTip toolTip, final View anchor) {
		final float density = getResources().getDisplayMetrics().density;
		final int margin = (int) (8 * density);
		int padding = (int) (12 * density);

		final TextView bubble = new TextView(getContext());
		bubble.setText(toolTip.getText());
		bubble.setTextColor(Color.WHITE);
		bubble.setBackgroundColor(toolTip.getColor());
		bubble.setPadding(padding, padding, padding, padding);
		bubble.setMaxWidth(getResources().getDisplayMetrics().widthPixels - 2 * margin);
		if (toolTip.hasShadow()) {
			bubble.setElevation(4 * density);
		}
		bubble.setVisibility(View.INVISIBLE);
		addView(bubble, new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		// The bubble is placed again whenever the anchor, the bubble or this layer is laid out.
		final View.OnLayoutChangeListener placer = new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom,
					int oldLeft, int oldTop, int oldRight, int oldBottom) {
				place(bubble, anchor, margin, toolTip.getAnimationType() != 0);
			}
		};
		anchor.addOnLayoutChangeListener(placer);
		bubble.addOnLayoutChangeListener(placer);
		addOnLayoutChangeListener(placer);
		// And whenever a page scrolls the anchor, so it follows its anchor and shows once scrolled into view.
		final ViewTreeObserver.OnScrollChangedListener follower = new ViewTreeObserver.OnScrollChangedListener() {
			@Override
			public void onScrollChanged() {
				place(bubble, anchor, margin, toolTip.getAnimationType() != 0);
			}
		};
		anchor.getViewTreeObserver().addOnScrollChangedListener(follower);

		bubble.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				anchor.removeOnLayoutChangeListener(placer);
				removeOnLayoutChangeListener(placer);
				anchor.getViewTreeObserver().removeOnScrollChangedListener(follower);
				removeView(bubble);
				remember(toolTip.getId());
			}
		});
	}

	private void place(TextView bubble, View anchor, int margin, boolean fadeIn) {
		if (!anchor.isShown() || anchor.getWidth() == 0) {
			bubble.setVisibility(View.INVISIBLE);
			return;
		}
		if (bubble.getWidth() == 0 || getWidth() == 0) {
			return;
		}
		int[] anchorPos = new int[2];
		int[] layerPos = new int[2];
		anchor.getLocationInWindow(anchorPos);
		getLocationInWindow(layerPos);
		int anchorX = anchorPos[0] - layerPos[0];
		int anchorY = anchorPos[1] - layerPos[1];

		// Centred on the anchor, but kept inside the layer.
		float x = anchorX + (anchor.getWidth() - bubble.getWidth()) / 2f;
		x = Math.max(margin, Math.min(x, getWidth() - bubble.getWidth() - margin));
		float y = anchorY + anchor.getHeight();
		if (y + bubble.getHeight() > getHeight() && anchorY - bubble.getHeight() >= 0) {
			y = anchorY - bubble.getHeight();
		}
		bubble.setX(x);
		bubble.setY(y);

		if (bubble.getVisibility() != View.VISIBLE) {
			bubble.setVisibility(View.VISIBLE);
			if (fadeIn) {
				bubble.setAlpha(0f);
				bubble.animate().alpha(1f).setDuration(300);
			}
		}
	}

	/**
	 * Ids 1 to 5 match Main.tip1 to Main.tip5.
	 */
	private static void remember(int id) {
		if (id <= 0) {
			return;
		}
		Main.preferences.edit().putInt("tip" + id, 1).apply();
		switch (id) {
			case 1:
				Main.tip1 = 1;
				break;
			case 2:
				Main.tip2 = 1;
				break;
			case 3:
				Main.tip3 = 1;
				break;
			case 4:
				Main.tip4 = 1;
				break;
			case 5:
				Main.tip5 = 1;
				break;
		}
	}
}
