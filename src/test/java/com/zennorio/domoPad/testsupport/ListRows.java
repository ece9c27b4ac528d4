package com.zennorio.domoPad.testsupport;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and taps the rows of a list as its adapter draws them, so tests see what the user sees.
 */
public final class ListRows {
    private ListRows() { }

    /** The texts of one row as the list's adapter draws it. */
    public static List<String> texts(ListView list, int position) {
        List<String> texts = new ArrayList<>();
        collect(list.getAdapter().getView(position, null, list), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** The position of the first row showing the text, or -1. */
    public static int find(ListView list, String text) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (texts(list, i).contains(text)) return i;
        }
        return -1;
    }

    /** Runs the main looper until a row shows the text and returns its position. */
    public static int waitFor(ListView list, String text) {
        StandInTestSupport.waitUntil(() -> find(list, text) >= 0, 10000);
        return find(list, text);
    }

    public static void click(ListView list, String text) {
        int position = waitFor(list, text);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    public static void longClick(ListView list, String text) {
        int position = waitFor(list, text);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position,
                list.getAdapter().getItemId(position));
    }
}
