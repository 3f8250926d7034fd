/*
 * Holds a data object of any type together with the View that shows it, through public fields and
 * getters.
 */
package com.tordenor.adapter;

import android.view.View;

public class ListViewRow<T> {
    public T object;
    public View row;

    public ListViewRow(T object, View row) {
        this.object = object;
        this.row = row;
    }

    public T getObject() {
        return object;
    }

    public View getRow() {
        return row;
    }
}
