package com.raltavel.around.array_adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.raltavel.models.FeedCell;

import java.util.ArrayList;

/**
 * The news feed's rows.
 */
public class FeedCellArrayAdapter2 extends ArrayAdapter<FeedCell> {

    public FeedCellArrayAdapter2(Context context, int resource, ArrayList<FeedCell> input) {
        super(context, resource, input);
    }
}
