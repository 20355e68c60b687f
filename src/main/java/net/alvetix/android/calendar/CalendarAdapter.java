/*
 * Builds the list of date strings behind a month grid and draws each cell from it. The constructor
 * sets the given calendar to day 1 and calls refreshDays, which fills the static dayString with
 * consecutive yyyy-MM-dd dates: any days shown from the previous month, every day of the displayed
 * month, then days of the next month up to a whole number of weeks. getView splits each string to
 * grey out other-month days, highlight the starting date and show an icon for days in items.
 * setSelected restores the last tapped cell and styles the new one.
 */
package net.alvetix.android.calendar;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import net.alvetix.android.Main;
import net.alvetix.android.R;

public class CalendarAdapter extends BaseAdapter {
    /**
     * Static, so every instance shares one list: each constructor replaces it, and refreshDays
     * clears and refills it in place, while getCount and getItem read it.
     */
    public static List<String> dayString;
    public GregorianCalendar pmonth;
    public GregorianCalendar pmonthmaxset;
    int firstDay;
    int maxWeeknumber;
    int maxP;
    int calMaxP;
    int mnthlength;
    String itemvalue;
    int currentmaxP;
    DateFormat df;
    int leftDays;
    int lastWeekDay;
    /**
     * The date the calendar held when the adapter was built, in yyyy-MM-dd form, compared with
     * dayString entries to find the highlighted cell.
     */
    String curentDateString;
    private Context mContext;
    private Calendar month;
    private GregorianCalendar selectedDate;
    private View previousView;
    private List<String> items;

    public CalendarAdapter(final Context c, final GregorianCalendar monthCalendar) {
        CalendarAdapter.dayString = new ArrayList<>();
        // Changes the default locale for the whole process, so later Calendar.getInstance calls
        // use US week rules, with Sunday as day 1.
        Locale.setDefault(Locale.US);
        this.month = monthCalendar;
        // Cloned before month is set to day 1, so the highlight keeps the original day; month is
        // the caller's own object, so the caller's calendar is moved to day 1 too.
        this.selectedDate = (GregorianCalendar) monthCalendar.clone();
        this.mContext = c;
        this.month.set(Calendar.DAY_OF_MONTH, 1);
        this.items = new ArrayList<>();

        this.df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        this.curentDateString = this.df.format(this.selectedDate.getTime());

        refreshDays();
    }

    /**
     * Keeps the caller's list itself; refreshDays clears this same list, so set items after any
     * refresh.
     */
    public void setItems(final List<String> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return CalendarAdapter.dayString.size();
    }

    @Override
    public Object getItem(final int position) {
        return CalendarAdapter.dayString.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return 0;
    }

    // create a new view for each item referenced by the Adapter
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            final LayoutInflater vi = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.calendar_item, null);

        }


        final TextView dayView = v.findViewById(R.id.date);


        final String[] separatedTime = CalendarAdapter.dayString.get(position).split("-");
        // Leading zeros are removed, so "05" becomes "5", the form shown as text and compared with
        // items.
        final String gridvalue = separatedTime[2].replaceFirst("^0*", "");
        final String gridmonth = separatedTime[1].replaceFirst("^0*", "");

        // Cells before index firstDay hold previous-month days, all above 1; the displayed month's
        // day 1 sits at firstDay - 1 and falls through. Example: Sunday-first grid, month starts
        // Wednesday, firstDay 4, so indexes 0 to 2 are greyed.
        if ((Integer.parseInt(gridvalue) > 1) && (position < this.firstDay)) {
            // grey out days of prev month
            dayView.setTextColor(Color.GRAY);
            dayView.setClickable(false);
            dayView.setFocusable(false);
        } else if ((Integer.parseInt(gridvalue) < 7) && (position > 28)) {
            // grey out days of next month
            dayView.setTextColor(Color.GRAY);
            dayView.setClickable(false);
            dayView.setFocusable(false);
        } else {
            dayView.setTextColor(ContextCompat.getColor(mContext, R.color.showTitleTextcolor));
        }


        // Runs after the colour choice above so the selected date's text colour wins. Id 88 marks
        // this cell for setSelected; a recycled cell showing another date loses it.
        if (CalendarAdapter.dayString.get(position).equals(this.curentDateString)) {
            v.setBackgroundColor(ContextCompat.getColor(mContext, R.color.calendarSelectedDayBackgroundColor));
            final TextView textView = v.findViewById(R.id.date);
            textView.setTextColor(ContextCompat.getColor(mContext, R.color.background));
            v.setId(88);
        } else {
            v.setBackgroundResource(R.drawable.list_item_background);
            v.setId(View.NO_ID);
        }

        dayView.setText(gridvalue);


        String date = CalendarAdapter.dayString.get(position);

        // Has no leading zero, like gridmonth after stripping, so only cells of the displayed
        // month can get an icon.
        String monthStr = "" + (this.month.get(Calendar.MONTH) + 1);

        final ImageView iw = v.findViewById(R.id.date_icon);

        // show icon if date is not empty and it exists in the items array
        if (gridmonth.equals(monthStr)) {
            if ((this.items != null) && this.items.contains(gridvalue)) {
                iw.setVisibility(View.VISIBLE);
            } else {
                iw.setVisibility(View.INVISIBLE);
            }
        } else {
            iw.setVisibility(View.INVISIBLE);
            //so other month days that were with data won't appear if you change the months
        }

        return v;
    }

    /**
     * The previous cell goes back to the selected-day background if it has id 88, keeping its text
     * colour; otherwise it gets the plain background and normal text colour. The new view is then
     * styled as selected and returned.
     */
    public View setSelected(final View view) {
        if (this.previousView != null) {
            if (this.previousView.getId() == 88) {
                this.previousView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.calendarSelectedDayBackgroundColor));
            } else {
                this.previousView.setBackgroundResource(R.drawable.list_item_background);
                final TextView textView = this.previousView.findViewById(R.id.date);
                textView.setTextColor(ContextCompat.getColor(mContext, R.color.showTitleTextcolor));
            }
        }

        this.previousView = view;
        view.setBackgroundResource(R.drawable.calendar_cel_selectl);
        final TextView textView = view.findViewById(R.id.date);
        textView.setTextColor(ContextCompat.getColor(mContext, R.color.background));

        return view;
    }

    public void refreshDays() {
        // clear items
        this.items.clear();
        CalendarAdapter.dayString.clear();
        Locale.setDefault(Locale.US);
        this.pmonth = (GregorianCalendar) this.month.clone();
        // month start day. ie; sun, mon, etc
        this.firstDay = this.month.get(GregorianCalendar.DAY_OF_WEEK);
        // finding number of weeks in current month.
        this.maxWeeknumber = this.month.getActualMaximum(GregorianCalendar.WEEK_OF_MONTH);
        // allocating maximum row number for the gridview.
        final Calendar instance = java.util.Calendar.getInstance();
        instance.set(Calendar.YEAR, this.month.get(Calendar.YEAR));
        instance.set(Calendar.DAY_OF_MONTH, 1);
        instance.set(Calendar.MONTH, this.month.get(Calendar.MONTH));
        int maxWeekNumber = instance.getActualMaximum(Calendar.WEEK_OF_MONTH);
        this.currentmaxP = instance.getActualMaximum(Calendar.DAY_OF_MONTH);

        this.mnthlength = maxWeekNumber * 7;

        // When calendarSunday is 0, weeks start on Monday, so firstDay is renumbered from Monday 1
        // to Sunday 7; firstDay then sets the cell count and the start date below.
        if (Main.calendarSunday == 0) {
            // shift the start day so that weeks begin on Monday
            this.firstDay -= 1;
            if (this.firstDay == 0) {
                this.firstDay = 7;
            }
            if ((this.calMaxP == 26) && (this.firstDay == 6)) {
                this.mnthlength = this.mnthlength - 7;
            }

            if (((this.firstDay == 7) || (this.firstDay == 6)) && (this.maxP == 31)) {
                if (this.mnthlength == 35) {
                    this.mnthlength = this.mnthlength + 7;
                }
            }
        }
        double mnthlengtha = 0;
        // Cells needed are the days plus the leading slots, rounded up to whole weeks. Example: 30
        // days with firstDay 4 gives (30 + 4 - 1) / 7 = 4.71, rounded up to 5, so 35 cells.
        mnthlengtha = currentmaxP + firstDay;
        mnthlengtha = mnthlengtha * 1 - 1;
        mnthlengtha = (mnthlengtha) / 7;
        Log.v("mnthlengtha", "" + mnthlengtha);
        this.mnthlength = (int) Math.ceil(mnthlengtha);
        this.mnthlength = this.mnthlength * 7;
        Log.v("mnthlength", "" + mnthlength);

        Log.v("calMaxP:", " " + this.calMaxP + "firstday:" + firstDay + "currentmaxP: " + currentmaxP);
        // getMaxP also moves pmonth to day 1 of the previous month, and pmonthmaxset copies it on
        // the next lines.
        this.maxP = getMaxP();
        // calMaxP + 1 is the first day shown from the previous month. Example: a 31-day previous
        // month with firstDay 4 gives 28, so the grid opens on 29, 30, 31 and day 1 lands at index
        // 3.
        this.calMaxP = this.maxP - (this.firstDay - 1);
        this.pmonthmaxset = (GregorianCalendar) this.pmonth.clone();
        Log.v("calmaxp+1", "" + (this.calMaxP + 1));
        this.pmonthmaxset.set(GregorianCalendar.DAY_OF_MONTH, this.calMaxP + 1);


        // Fill the grid's day strings
        for (int n = 0; n < this.mnthlength; n++) {
            this.itemvalue = this.df.format(this.pmonthmaxset.getTime());
            this.pmonthmaxset.add(GregorianCalendar.DATE, 1);
            CalendarAdapter.dayString.add(this.itemvalue);
        }
    }

    /**
     * Returns the previous month's day count. January steps back to the last month of the prior
     * year; other months subtract one. Because pmonth is on day 1, the month change cannot spill
     * into a later month.
     */
    private int getMaxP() {
        int maxP;
        if (this.month.get(Calendar.MONTH) == this.month.getActualMinimum(Calendar.MONTH)) {
            this.pmonth.set((this.month.get(Calendar.YEAR) - 1),
                    this.month.getActualMaximum(Calendar.MONTH), 1);
        } else {
            this.pmonth.set(Calendar.MONTH,
                    this.month.get(Calendar.MONTH) - 1);
        }
        maxP = this.pmonth.getActualMaximum(Calendar.DAY_OF_MONTH);

        return maxP;
    }
}
