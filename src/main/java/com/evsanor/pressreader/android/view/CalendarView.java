/*
 * Shows a month grid in which only days listed in a set of issue dates can be tapped, and lets the
 * user page between the months those dates fall in. setData groups the dates by month and picks a
 * starting month; with data it draws nothing, so updateView must follow it. The arrow buttons call
 * changeMonth, which draws the neighbouring month into the hidden table of a two-view switcher and
 * flips to it. updateTable fills either table, building its header and six week rows on first use
 * and reusing them afterwards. Days are compared as packed integers year*10000 + month*100 + day
 * with the zero-based Calendar month, and a tap records the day and reports it to the Listener.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.evsanor.pressreader.android.R;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CalendarView extends LinearLayout {

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);     
        
        LayoutInflater.from(context).inflate(R.layout.calendar_view, this);
                
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        
        // Today packed like every other day here: 15 March 2024 gives 2024*10000 + 2*100 + 15 =
        // 20240215, since Calendar.MONTH counts from 0. updateTable compares it with its cell
        // counter to pick the highlighted background.
        mNow = calendar.get(Calendar.YEAR) * 10000 + calendar.get(Calendar.MONTH)* 100 + calendar.get(Calendar.DAY_OF_MONTH);
        
        order_but_prev = findViewById(R.id.order_but_prev);
        // The previous arrow moves to a higher index in mMonths and the next arrow to a lower one;
        // changeMonth refuses to pass either end.
        order_but_prev.setOnClickListener(new View.OnClickListener() {  
            public void onClick(View v) {
                changeMonth(-1);
            }
        });
        
        order_but_next = findViewById(R.id.order_but_next);
        order_but_next.setOnClickListener(new View.OnClickListener() {  
            public void onClick(View v) {
                changeMonth(+1);
            }
        });
        
        switcher = (ViewSwitcher) findViewById(R.id.order_calendar_switcher);        
        
        // Skipped in the layout editor; otherwise the visible table is built at once for today's
        // month with no issue dates loaded yet, so every day cell starts disabled.
        if (!isInEditMode()) {
            TableLayout tbl = (TableLayout)switcher.getCurrentView();
            updateTable(tbl, calendar);
        }
    }

    /**
     * One Date per distinct month of the issue dates, in the order each month first appears;
     * mCurrentMonthIdx indexes it.
     */
    private final ArrayList<Date> mMonths = new ArrayList<Date>();  
    private List<Date> mIssueDates;
    /**
     * Keyed by year*100 + zero-based month; each list holds the packed days of that month that
     * have an issue, duplicates included.
     */
    private SparseArray<ArrayList<Integer>> mDatesByMonths;
    /**
     * Cell currently drawn as selected; changeSelectedDate clears its selected state before
     * selecting another.
     */
    private View mSelectedBtn;
    private final ViewSwitcher switcher;
    private final int mNow;    
    /**
     * Index into mMonths of the month shown; only meaningful while mMonths is non-empty.
     */
    private int mCurrentMonthIdx;
    private int mSelectedDatePacked;
    private final View order_but_prev;
    private final View order_but_next;
    private boolean selectDateEnabled = true;

    /**
     * Also toggles both arrows; day cells only pick up the change on the next updateTable, while
     * changeSelectedDate checks the flag on every tap.
     */
    public void setSelectDateEnabled (boolean value)
    {
        this.selectDateEnabled = value;
        order_but_prev.setEnabled(value);
        order_but_next.setEnabled(value);
    }
    
    /**
     * Captures only the month index, which setData restores through its State argument when it
     * still fits the new month list.
     */
    public State getState() {
        State state = new State();
        state.currentMonth = mCurrentMonthIdx;        
        return state;
    }
    
    public static class State {
        public int currentMonth;
    }
    
    /**
     * direction > 0 steps toward index 0, direction < 0 toward the end of mMonths, and 0 redraws
     * the current month without moving or changing the animations. Returning early at either end
     * leaves the view untouched.
     */
    private void changeMonth(int direction) {
        Context context = getContext();

        if(direction!=0)
            if (direction>0) {            
                if (mCurrentMonthIdx == 0)    // Already at the first month of the loaded data
                    return;

                mCurrentMonthIdx--;

                switcher.setInAnimation(context, R.anim.slide_left_in);
                switcher.setOutAnimation(context, R.anim.slide_left_out);
            }
            else
            {
                if (mCurrentMonthIdx == mMonths.size()-1)
                {
                    // Already at the last month of the loaded data
                    return;
                }
                mCurrentMonthIdx++;

                switcher.setInAnimation(context, R.anim.slide_right_in);
                switcher.setOutAnimation(context, R.anim.slide_right_out);
            }

        // Draws into the hidden table so showNext slides the new month in while the old one slides
        // out.
        TableLayout tbl = (TableLayout)switcher.getNextView();

        Calendar calendar = Calendar.getInstance();
        // With no months loaded the calendar keeps the current time, so today's month is drawn;
        // setData relies on this for empty data.
        if (!mMonths.isEmpty())
            calendar.setTime(mMonths.get(mCurrentMonthIdx));

        SimpleDateFormat formatter = new SimpleDateFormat ("MMMM yyyy", Locale.getDefault());

        TextView textView = (TextView)CalendarView.this.findViewById(R.id.order_month);
        textView.setText(formatter.format(calendar.getTime()));

        updateTable(tbl, calendar);

        switcher.showNext();

        // Arrow states follow the index bounds: with 3 months at index 0, previous is enabled and
        // next is disabled.
        findViewById(R.id.order_but_prev).setEnabled(mCurrentMonthIdx < mMonths.size()-1);
        findViewById(R.id.order_but_next).setEnabled(mCurrentMonthIdx > 0);
        
        
    }

    public boolean setData(Date selectDate, List<Date> issueDates) {
        return setData(selectDate, issueDates, null);
    }
    
    /**
     * Rebuilds the month index from issueDates and picks the month closest to selectDate. Returns
     * false, and draws today's month, when there are no issue dates. A non-null state overrides
     * the chosen month index when it lies within the new list of months.
     */
    public boolean setData(Date selectDate, List<Date> issueDates, State state) {
        mIssueDates = (issueDates==null)? new ArrayList<Date>() : issueDates;
        boolean result = true;        

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(selectDate); 
        // Same packing as mNow: yearmonth is year*100 + month, and the day is then appended.
        int yearmonth = calendar.get(Calendar.YEAR) * 100 + calendar.get(Calendar.MONTH);
        mSelectedDatePacked = yearmonth * 100 + calendar.get(Calendar.DAY_OF_MONTH);
        // Clearing the tapped date makes getSelectedDate fall back to the cell that updateTable
        // marks from mSelectedDatePacked.
        mSelectedDate = null;

        mDatesByMonths = new SparseArray<ArrayList<Integer>>();
        ArrayList<Integer> months = new ArrayList<Integer>();
        int monthIdx = -1,//months idx
            minDiff = Integer.MAX_VALUE;

        mMonths.clear();

        // Each date is filed under its month, and the first date met in a new month is kept in
        // mMonths to stand for that month.
        for (final Date date : mIssueDates) {
            calendar.setTime(date);
            int ym = calendar.get(Calendar.YEAR)*100 + calendar.get(Calendar.MONTH);

            if (mDatesByMonths.get(ym)==null)
                mDatesByMonths.put(ym, new ArrayList<Integer>());

            mDatesByMonths.get(ym).add(ym*100+calendar.get(Calendar.DAY_OF_MONTH));

            if(!months.contains(ym)) {
                months.add(ym);
                mMonths.add(date);
                monthIdx++;

                // Distance uses the packed values, e.g. selected 202405 against 202403 gives 2;
                // only a strictly smaller distance replaces the choice, so on a tie the month
                // listed earlier wins.
                int diff = Math.abs(yearmonth-ym);
                if (diff < minDiff || mCurrentMonthIdx<0) {
                    minDiff = diff;
                    mCurrentMonthIdx = monthIdx;
                }
            }
        }
        
        // A saved State wins over the closest month whenever its index is below the new month
        // count.
        if (state!=null && state.currentMonth < mMonths.size())
            mCurrentMonthIdx = state.currentMonth;
        
        // With issue dates present nothing is drawn here, so callers follow with updateView;
        // without them changeMonth(0) draws today's month with every day disabled.
        if (mIssueDates == null || mIssueDates.size() == 0) {
            //no data - invoke updateTable with current calendar
            result = false;
            changeMonth(0);
        }
        
        return result;
    }

    private void updateTable(TableLayout tbl, Calendar calendar)
    {
        // The first call on a table adds a header row and six week rows; later calls find them at
        // children 1 to 6 and only rewrite their contents.
        boolean reuseUI = (tbl.getChildCount()>0);
        OnClickListener onClickListener = null;

        if (!reuseUI) {
            TableRow tr = new TableRow(tbl.getContext());
            DateFormatSymbols dfs = new DateFormatSymbols (Locale.getDefault());
            String[] wdays = dfs.getShortWeekdays();
            //wdays array starts with empty string             
            int idx = calendar.getFirstDayOfWeek(); // 1, get first day of week for calendar which is 1 for US and 2 for Britain
            // Seven labels from the locale's first weekday, wrapping from the last entry back to
            // 1: with Monday first the order is index 2 through 7, then 1.
            for (int itd=0; itd<7; itd++) {
                TextView txt = new TextView(tr.getContext());
                txt.setText(wdays[idx]);
                txt.setGravity(Gravity.CENTER_HORIZONTAL);
                tr.addView(txt);
                idx++;
                if (idx>=wdays.length) idx=1; // skip index 0, which holds an empty string
            }
            tbl.addView(tr);
            // Created only while building cells; reused cells keep the listener attached on their
            // first draw.
            onClickListener = new OnClickListener() {
                public void onClick(View view) {
                    changeSelectedDate(view);
                }
            };
        }      

        //1. month start date
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        int curmonth = calendar.get(Calendar.MONTH);
        int curyearmonth = calendar.get(Calendar.YEAR)*100+calendar.get(Calendar.MONTH);
        int firstDoW = calendar.getFirstDayOfWeek(); // 1 for US, 2 for Britain
        int month1DoW = calendar.get(Calendar.DAY_OF_WEEK);
        // Moves the week start back a week when it would fall after the 1st, so the offset
        // firstDoW - month1DoW always lies between -6 and 0. Example: Monday-first week (2) and a
        // month starting on Sunday (1) gives -5 - 1 = -6, so the grid opens six days before the
        // 1st.
        if (firstDoW>month1DoW) firstDoW=firstDoW-7;
        // Packed counter for the first grid cell; it rises by one per cell, so it reaches the
        // packed 1st exactly at the 1st's cell and matches each later day of the month. Values for
        // cells outside the month name no real day, but those cells are blanked.
        int curyearmonthday = curyearmonth*100+calendar.get(Calendar.DAY_OF_MONTH)+firstDoW-month1DoW;

        //2. array of dates in a month
        ArrayList<Integer> dates = (mDatesByMonths == null || mDatesByMonths.size()==0)? null : mDatesByMonths.get(curyearmonth);

        //first date shown in the grid
        calendar.add(Calendar.DAY_OF_MONTH, firstDoW-month1DoW);

        //3. month 5 weeks and 1 extra possible week
        for (int i = 0; i < 6; i++) {
            TableRow tr = reuseUI? (TableRow)tbl.getChildAt(i+1) : new TableRow(tbl.getContext());          
            
            // The sixth row is hidden, keeping its height, when it starts after the month has
            // ended.
            if (i == 5 && calendar.get(Calendar.MONTH) != curmonth) {                
                tr.setVisibility(View.INVISIBLE);
            }
            else
                tr.setVisibility(View.VISIBLE);

            for (int j = 0; j < 7; j++) {               
                TextView btn = reuseUI?  (TextView)tr.getChildAt(j) : new TextView(tr.getContext());   
                
                if (!reuseUI) {
                    btn.setTextAppearance(getContext(), R.style.CalendarTD);
                    btn.setGravity(Gravity.CENTER);
                    btn.setOnClickListener(onClickListener);
                }
                
                // The tag carries the cell's Date, which changeSelectedDate and getSelectedDate
                // read back.
                btn.setTag(calendar.getTime());
                
                
                // Today's cell gets the current-day background only in months that have issue
                // dates.
                if (curyearmonthday==mNow && dates!=null && !dates.isEmpty())
                    btn.setBackgroundResource(R.drawable.bg_btn_grey_current);
                else
                    btn.setBackgroundResource(R.drawable.bg_btn_grey);

                // Disabled first so a reused cell does not keep an enabled state from the month
                // drawn before.
                btn.setEnabled(false);
                
                if (calendar.get(Calendar.MONTH)!=curmonth) {
                    btn.setText(" ");                   
                    btn.setEnabled(false); //must be disabled
                    btn.setSelected(false);
                }
                else {
                    btn.setText("" + calendar.get(Calendar.DAY_OF_MONTH));
                    if(dates!=null)
                        btn.setEnabled(dates.contains(curyearmonthday));
                    // Recorded so changeSelectedDate can clear this cell when another is tapped.
                    if (curyearmonthday == mSelectedDatePacked && dates!=null && !dates.isEmpty()) {
                        btn.setSelected(true);                        
                        mSelectedBtn = btn;
                    }
                    else {
                        btn.setSelected(false);                       
                    }
                }
                curyearmonthday++;

                if (!reuseUI)
                    tr.addView(btn);
                
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                
                // Applied after the month checks so it overrides any enabling above.
                if(!selectDateEnabled)
                {
                    btn.setEnabled(false);
                }
            }
            if (!reuseUI)
                tbl.addView(tr);
        }
    } //updateTable

    /**
     * Redraws the month at mCurrentMonthIdx into the visible table without animation and resets
     * the arrows; returns false and draws nothing when there are no issue dates.
     */
    public boolean updateView() {
        boolean result = true;

        if (mIssueDates==null || mIssueDates.size()==0)
            result = false;
        else
        {

            // Dropped so that only a cell updateTable marks from mSelectedDatePacked becomes
            // selected.
            mSelectedBtn = null;

            Calendar calendar = Calendar.getInstance();
            if (!mMonths.isEmpty())
                calendar.setTime(mMonths.get(mCurrentMonthIdx));
            
            SimpleDateFormat formatter = new SimpleDateFormat ("MMMM yyyy", Locale.getDefault());

            TextView textView = (TextView)findViewById(R.id.order_month);
            textView.setText(formatter.format(calendar.getTime()));

            ViewSwitcher switcher = (ViewSwitcher) findViewById(R.id.order_calendar_switcher);

            TableLayout tbl = (TableLayout)switcher.getCurrentView();

            updateTable(tbl, calendar);

            findViewById(R.id.order_but_prev).setEnabled(mCurrentMonthIdx < mMonths.size()-1);
            findViewById(R.id.order_but_next).setEnabled(mCurrentMonthIdx > 0);
        }

        return result;
    }

    /**
     * Ignored while selection is disabled. Otherwise moves the selected state to the tapped cell,
     * repacks its date the same way setData does, and reports the date to the listener if one is
     * set.
     */
    private void changeSelectedDate(View btn) {
        if(selectDateEnabled)
        {
            if (mSelectedBtn != null)
                mSelectedBtn.setSelected(false);

            mSelectedBtn = btn;
            mSelectedBtn.setSelected(true);

            Date date = (Date) mSelectedBtn.getTag();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            mSelectedDatePacked = calendar.get(Calendar.YEAR) * 10000
                    + calendar.get(Calendar.MONTH) * 100 + calendar.get(Calendar.DAY_OF_MONTH);
            mSelectedDate = date;
            if(getListener() != null) {
                getListener().onDateSelected(date);
            }
        }

    }

    private Date mSelectedDate;
    
    /**
     * A tapped date wins; otherwise the date of the cell marked by the last draw; null if neither
     * exists.
     */
    public Date getSelectedDate() {
        return (mSelectedDate != null) ? mSelectedDate : (mSelectedBtn != null ? (Date)mSelectedBtn.getTag() : null);
    }

    public void setListener(Listener listener) {
        this.mListener = listener;
    }

    public Listener getListener() {
        return mListener;
    }

    private Listener mListener;

    public static interface Listener {
        void onDateSelected(Date date);
    }

}
