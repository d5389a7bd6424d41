/*
 * An auto-complete field whose own filter never narrows its list, so it offers every item of the
 * adapter that CustomAutoCompleteTextChangedListener sets.
 */
package com.android.codibarres;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

/**
 * Description field of ActivityProductos. Its list already holds the database matches for the
 * typed text (CustomAutoCompleteTextChangedListener), so the adapter's own prefix filter is given
 * an empty text and shows them all.
 */
public class CustomAutoCompleteView extends AppCompatAutoCompleteTextView {

    public CustomAutoCompleteView(Context context) {
        super(context);
    }

    public CustomAutoCompleteView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomAutoCompleteView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        // An ArrayAdapter filter given an empty prefix keeps all of its items, so typing still
        // opens the drop-down but removes nothing from it.
        super.performFiltering("", keyCode);
    }
}
