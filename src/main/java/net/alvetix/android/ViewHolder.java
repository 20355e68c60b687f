/*
 * Carries a row's list index as a view tag for click handlers.
 */
package net.alvetix.android;

public class ViewHolder {
	public int position;
	public String value;
}
