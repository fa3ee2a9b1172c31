/*
 * Builds a timed sequence of credit pages from a parsed dictionary list and finds which page is
 * showing at a given time. load places pages back to back, each starting where the previous one
 * ended. pageAt relies on the start times that load produces being in ascending order.
 */
package com.beltato.moooplus;

import android.graphics.Color;
import android.text.Spannable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Hashtable;

public class CreditRoll {
    ArrayList<CreditPage> pages;
    public class CreditPage {
        public float startTime;
        public float duration;
        public Spannable text;
    }
    public float totalDuration;
    /**
     * Returns the last page whose start time is not after time. Times before zero give the first
     * page, and times past the end give the last. pages.get(0) fails on an empty or unset list, so
     * call this only after load has added at least one page.
     */
    public CreditPage pageAt(float time) {
        CreditPage p = pages.get(0);
        for (CreditPage page : pages) {
            if (page.startTime > time) {
                return p;
            }
            p = page;
        }
        return p;
    }

    /**
     * Resets the pages and the total first, so input that is not an ArrayList leaves zero pages
     * and zero duration. For pages lasting "2" and "3" seconds, the start times are 0 and 2 and
     * totalDuration is 5.
     */
    public void load(Object credits) {
        pages = new ArrayList<>();
        totalDuration = 0;
        if (!(credits instanceof  ArrayList)) {
            return;
        }
        ArrayList<Hashtable> roll = (ArrayList<Hashtable>)credits;
        for (Hashtable page : roll) {
            CreditPage c = new CreditPage();
            c.startTime = totalDuration;
            String duration = (String)XmlDictionaryParser.getNested(page,"duration");
            c.duration = Float.parseFloat(duration);
            String text = (String)XmlDictionaryParser.getNested(page,"text","text");

            c.text = MarkupTextView.buildSpannable(text,Color.WHITE,25);
            Log.d("ASS","Add credit page: "+text);
            pages.add(c);
            totalDuration += c.duration;
        }
        Log.d("ASS","Created credit : "+totalDuration);
    }
}
