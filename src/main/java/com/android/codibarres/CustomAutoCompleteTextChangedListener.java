/*
 * On each change of the description field with three or more characters, queries the database
 * through the owning ActivityProductos. It then swaps a fresh adapter of the results into that
 * activity's description field.
 */
package com.android.codibarres;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;

import com.ralvolin.gestionproductos.R;

/**
 * Looks up the descriptions that contain the typed text once more than two letters are typed, and
 * puts them in the description field's list.
 */
public class CustomAutoCompleteTextChangedListener implements TextWatcher {

    private final Context context;

    public CustomAutoCompleteTextChangedListener(Context context) {
        this.context = context;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence userInput, int start, int before, int count) {
        // Two characters or fewer do nothing and keep the last list: typing "le" makes no query,
        // while "lec" does.
        if (userInput.length() <= 2) {
            return;
        }
        // The context must be an ActivityProductos, or this cast throws ClassCastException.
        ActivityProductos activity = (ActivityProductos) context;
        activity.item = activity.getItemsFromDb(userInput.toString());
        activity.myAdapter = new ArrayAdapter<>(activity, R.layout.list_view_row, activity.item);
        activity.etDescLocal.setAdapter(activity.myAdapter);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
