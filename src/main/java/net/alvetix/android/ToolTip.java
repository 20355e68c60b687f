package net.alvetix.android;

/**
 * What one tooltip shows. Each with... call sets a value and returns this tooltip, so calls can be
 * chained. The id ties the tooltip to the "tip" + id preference and the Main.tip1..tip5 fields.
 */
public class ToolTip {

	private CharSequence text;
	private int color;
	private int id;
	private boolean shadow;
	private int animationType;

	public ToolTip() {
	}

	public ToolTip withText(CharSequence text) {
		this.text = text;
		return this;
	}

	public ToolTip withColor(int color) {
		this.color = color;
		return this;
	}

	/**
	 * 0, the default, means the tooltip is not remembered when tapped away.
	 */
	public ToolTip withId(int id) {
		this.id = id;
		return this;
	}

	public ToolTip withShadow(boolean shadow) {
		this.shadow = shadow;
		return this;
	}

	/**
	 * Any value other than 0 fades the tooltip in.
	 */
	public ToolTip withAnimationType(int animationType) {
		this.animationType = animationType;
		return this;
	}

	CharSequence getText() {
		return text;
	}

	int getColor() {
		return color;
	}

	int getId() {
		return id;
	}

	boolean hasShadow() {
		return shadow;
	}

	int getAnimationType() {
		return animationType;
	}
}
