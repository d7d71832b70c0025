/*
 * Index constants into the RecyclerView styleable attribute array, so code that reads styled
 * attributes can find each value by its position.
 */
package androidx.recyclerview;

public final class R$styleable {
    public static final int RecyclerView_android_clipToPadding = 1;
    public static final int RecyclerView_android_descendantFocusability = 2;
    public static final int RecyclerView_android_orientation = 0;
    public static final int RecyclerView_fastScrollEnabled = 3;
    public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
    public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
    public static final int RecyclerView_fastScrollVerticalThumbDrawable = 6;
    public static final int RecyclerView_fastScrollVerticalTrackDrawable = 7;
    public static final int RecyclerView_layoutManager = 8;
    public static final int RecyclerView_reverseLayout = 9;
    public static final int RecyclerView_spanCount = 10;
    public static final int RecyclerView_stackFromEnd = 11;
    /**
     * Twelve entries, matching the twelve index constants 0 through 11; for example
     * RecyclerView_layoutManager = 8 reads the ninth entry and RecyclerView_android_orientation =
     * 0 reads the first.
     */
    public static final int[] RecyclerView;

    static {
        RecyclerView = new int[]{16842948, 16842987, 16842993, 2130969115, 2130969116, 2130969117, 2130969118, 2130969119, 2130969283, 2130969621, 2130969690, 2130969705};
    }
}
