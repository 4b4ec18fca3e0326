// Stands in for the SuperSLiM library's LayoutManager (not served by any registry): lays out the
// app's sectioned lists. Their adapters put header rows among the item rows themselves, so a
// vertical list layout serves them; h(), j() and m() keep the shrunk names the app calls.
package com.tonicartos.superslim;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

public class LayoutManager extends LinearLayoutManager {

    public LayoutManager(Context context) {
        super(context);
    }

    /**
     * The adapter position of the first visible row, or -1 for none.
     */
    public int h() {
        return findFirstVisibleItemPosition();
    }

    /**
     * The adapter position of the last row shown whole, or -1 for none.
     */
    public int j() {
        return findLastCompletelyVisibleItemPosition();
    }

    /**
     * The adapter position of the last visible row, or -1 for none.
     */
    public int m() {
        return findLastVisibleItemPosition();
    }
}
