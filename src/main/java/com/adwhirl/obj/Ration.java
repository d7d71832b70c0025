/*
 * One ad network entry of a placement, with its type, key and weights; compareTo orders entries by
 * priority only, so equal priorities compare as 0.
 */
package com.adwhirl.obj;

import org.json.JSONArray;

/**
 * One ad network entry of a placement; ordered by priority (lower first).
 */
public class Ration implements Comparable<Ration> {
    public int type;
    public String name = "";
    public int weight;
    public int priority;
    public String key = "";
    public JSONArray alternatives;

    @Override
    public int compareTo(Ration other) {
        return Integer.compare(priority, other.priority);
    }

    @Override
    public String toString() {
        return name + "(" + type + ")";
    }
}
