/*
 * Supplies the rows of a crop app chooser using the platform activity_list_item layout with its
 * icon and text1 views. getView reuses convertView when one is given and fills it from each
 * CropOption's icon and title.
 */
package com.tordenor.crop;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of the "Choose Crop App" dialog: each crop app's icon and name.
 */
public class CropOptionAdapter extends ArrayAdapter<CropOption> {

    public CropOptionAdapter(Context context, ArrayList<CropOption> options) {
        super(context, android.R.layout.activity_list_item, options);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.activity_list_item, parent, false);
        // The option at this position in the list passed to the constructor.
        CropOption option = getItem(position);
        ((ImageView) convertView.findViewById(android.R.id.icon)).setImageDrawable(option.icon);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(option.title);
        return convertView;
    }
}
