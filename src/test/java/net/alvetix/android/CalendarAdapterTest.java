/*
 * Checks with Robolectric how CalendarAdapter fills a month grid in whole weeks from the chosen
 * first weekday. It also checks that the cell views grey other months' days, dot only this month's
 * days listed in setItems, and colour the given day's background. month sets the static
 * Main.calendarSunday and builds the adapter. cells then reads the static
 * CalendarAdapter.dayString, so each cells check must directly follow its own month call.
 */
package net.alvetix.android;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import net.alvetix.android.calendar.CalendarAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Recent calendar's month grid (calendar/CalendarAdapter). */
@RunWith(RobolectricTestRunner.class)
public class CalendarAdapterTest {

	/** The cells of a month (1-based), the week starting on Sunday or Monday; returns the adapter. */
	private static CalendarAdapter month(boolean sunday, int year, int month, int day) {
		Main.calendarSunday = sunday ? 1 : 0;
		// GregorianCalendar months are 0-based, so month 2 becomes 1, February.
		return new CalendarAdapter(RuntimeEnvironment.getApplication(), new GregorianCalendar(year, month - 1, day));
	}

	private static void cells(int count, String first, String last) {
		List<String> cells = CalendarAdapter.dayString;
		assertEquals(Arrays.asList(count, first, last), Arrays.asList(cells.size(), cells.get(0), cells.get(cells.size() - 1)));
	}

	@Test
	public void cellsFillWholeWeeksFromTheWeekStart() {
		// February 2027 starts on a Monday and has 28 days, so Monday weeks fill exactly 28 cells.
		// Sunday weeks start on 31 January and end on Saturday 6 March, giving 35 cells.
		month(false, 2027, 2, 1);
		cells(28, "2027-02-01", "2027-02-28");
		month(true, 2027, 2, 1);
		cells(35, "2027-01-31", "2027-03-06");
		// August 2027 starts on a Sunday. Monday weeks run from 26 July to Sunday 5 September, six
		// rows of 42 cells.
		month(false, 2027, 8, 1);
		cells(42, "2027-07-26", "2027-09-05");
		month(true, 2027, 8, 1);
		cells(35, "2027-08-01", "2027-09-04");
		// The day of the month does not matter; December 2026 starts on a Tuesday, so the grid
		// runs from Monday 30 November.
		month(false, 2026, 12, 31);
		cells(35, "2026-11-30", "2027-01-03");
	}

	@Test
	public void otherMonthsDaysAreGreyAndOnlyThisMonthsDaysGetTheirDot() {
		// With Sunday weeks, cell 0 is 31 January and cell 29 is 1 March. Although "1" is in the
		// items, cell 29 stays grey without a dot, since only this month's days get one. Cell 10
		// is 10 February, the day given.
		CalendarAdapter adapter = month(true, 2027, 2, 10);
		adapter.setItems(new ArrayList<String>(Arrays.asList("1", "14")));
		GridView grid = new GridView(RuntimeEnvironment.getApplication());
		int plain = ContextCompat.getColor(RuntimeEnvironment.getApplication(), R.color.showTitleTextcolor);
		int[][] expected = {
				// cell, text colour, dot
				{0, Color.GRAY, View.INVISIBLE}, {1, plain, View.VISIBLE}, {2, plain, View.INVISIBLE},
				{14, plain, View.VISIBLE}, {29, Color.GRAY, View.INVISIBLE}};
		for (int[] cell : expected) {
			View view = adapter.getView(cell[0], null, grid);
			assertEquals(cell[1], ((TextView) view.findViewById(R.id.date)).getCurrentTextColor());
			assertEquals(cell[2], view.findViewById(R.id.date_icon).getVisibility());
		}
		View selected = adapter.getView(10, null, grid);
		assertEquals(ContextCompat.getColor(RuntimeEnvironment.getApplication(), R.color.calendarSelectedDayBackgroundColor),
				((ColorDrawable) selected.getBackground()).getColor());
	}
}
