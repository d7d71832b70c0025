/*
 * Holds one integer constant naming the recyclerViewStyle theme attribute resource.
 */
package androidx.recyclerview;

public final class R$attr {
    public static final int recyclerViewStyle = 2130969615;
}
