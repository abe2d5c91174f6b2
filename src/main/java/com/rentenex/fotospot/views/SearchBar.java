/*
 * LinearLayout that inflates a search layout into itself and exposes its inner text field. Callers
 * work with the query through that field directly. The class also defines two public integer error
 * codes.
 */
package com.rentenex.fotospot.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.rentenex.fotospot.R;

public class SearchBar extends LinearLayout {
    private EditText searchBarTv;

    public static final int EMPTY_ERROR = 0;
    public static final int MISSING_ERROR = 1;

    public SearchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initControl(context);
    }

    /**
     * Returns the field found during inflation. It is null if the layout has no view with the
     * searchbar_search_et id.
     */
    public EditText getSearchBarTv() {
        return searchBarTv;
    }

    private void initControl(Context context) {
        LayoutInflater layoutInflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this makes the layout's views children of the bar, so findViewById searches
        // within it.
        final View inflated = layoutInflater.inflate(R.layout.searchbar, this);
        searchBarTv = (EditText) inflated.findViewById(R.id.searchbar_search_et);
    }
}
