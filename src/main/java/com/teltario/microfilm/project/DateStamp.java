/*
 * Holds display settings for a date caption and builds its text lines from the current date.
 * generate() appends one or two strings to lines, picked by format, and a flag makes every later
 * call return at once. MovieTemplate.refreshDate calls generate() only for locked stamps.
 */
package com.teltario.microfilm.project;

import android.app.Activity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateStamp {
    /**
     * Filled only by generate(); format 7 inserts at the front and every other format appends.
     */
    public ArrayList<String> lines = new ArrayList<String>();
    public ArrayList<String> extraLines = new ArrayList<String>();
    public boolean showDate = false;
    public boolean showTime = false;

    public int alpha = 50;
    public long time = -1;
    public int dateType = 1;

    public float scale = 1;
    public int[] colorTop = new int[] { 0, 0, 0 };
    public int[] colorBottom = new int[] { 0, 0, 0 };
    public float padding = 0;

    private boolean generated = false;
    public boolean locked = false;
    /**
     * Chooses the branch in generate(); 1, 4 and any value not matched below add no line.
     */
    public int format = 1;

    protected Activity activity;

    public DateStamp(Activity activity) {
        this.activity = activity;
    }

    public void generate() {
        if (generated) {
            return;
        }
        // The flag is set before building, so a second call adds nothing, even when the first call
        // added no line.
        generated = true;

        Date date = new Date();
        SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy", Locale.getDefault());

        Calendar calendar = Calendar.getInstance();

        if (format == 2) {
            SimpleDateFormat dayFormat = new SimpleDateFormat("M/d", Locale.getDefault());
            lines.add(dayFormat.format(date));
        } else if (format == 3) {
            // Two lines: the English month name, then the year.
            SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM", Locale.ENGLISH);
            lines.add(monthFormat.format(date));
            monthFormat = new SimpleDateFormat("yyyy", Locale.getDefault());
            lines.add(monthFormat.format(date));
        } else {
            if (format == 5) {
                // Calendar.MONTH counts from 0, so 11 is December; in December of year Y the line
                // shows Y + 1.
                if (calendar.get(Calendar.MONTH) >= 11) {
                    calendar.add(Calendar.YEAR, 1);
                }
                lines.add(yearFormat.format(calendar.getTime()));
            } else if (format == 6) {
                if (calendar.get(Calendar.MONTH) >= 11) {
                    calendar.add(Calendar.YEAR, 1);
                }
                lines.add("NEW YEAR " + yearFormat.format(calendar.getTime()));
            } else if (format == 7) {
                // Months 0 to 2 (January to March) report the previous year, placed at index 0
                // ahead of any existing lines.
                if (calendar.get(Calendar.MONTH) <= 2) {
                    calendar.add(Calendar.YEAR, -1);
                }
                lines.add(0, yearFormat.format(calendar.getTime()));
            } else if (format == 8) {
                lines.add(yearFormat.format(date));
            } else if (format == 9) {
                SimpleDateFormat dayFormat =
                        new SimpleDateFormat("y.M.d", Locale.ENGLISH);
                lines.add(dayFormat.format(date));
            } else if (format == 10) {
                SimpleDateFormat dayFormat = new SimpleDateFormat("MMMM d, yyyy", Locale.ENGLISH);
                lines.add(dayFormat.format(date));
            }
        }
    }
}
