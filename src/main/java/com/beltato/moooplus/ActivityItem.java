/*
 * Mutable record with public fields and no behaviour of its own; callers fill and read the fields
 * directly.
 */
package com.beltato.moooplus;

import java.util.ArrayList;
import java.util.Date;

public class ActivityItem {
    public int activityId;
    public String title;
    public int level;
    public String owner;
    public Date date;
    public ArrayList<String> tags;
    public int score;
}
