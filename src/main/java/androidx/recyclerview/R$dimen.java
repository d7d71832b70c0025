/*
 * Integer resource IDs for three fast-scroll dimensions: default thickness, margin and minimum
 * range.
 */
package androidx.recyclerview;

public final class R$dimen {
    public static final int fastscroll_default_thickness = 2131165380;
    public static final int fastscroll_margin = 2131165381;
    public static final int fastscroll_minimum_range = 2131165382;
}
