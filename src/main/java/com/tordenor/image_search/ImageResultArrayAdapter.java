/*
 * List adapter that shows image search results as a thumbnail with a title. Each row is inflated
 * from item_image_result, or taken from a recycled view. The thumbnail's height is forced to the
 * imageSize given at construction, and Picasso loads the thumbnail URL into it.
 */
package com.tordenor.image_search;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.tordenor.R;

import java.util.List;

public class ImageResultArrayAdapter extends ArrayAdapter<ImageResult> {
    Context context;
    /**
     * Height applied to every row's thumbnail, in the units LayoutParams uses (pixels).
     */
    int imageSize;

    public ImageResultArrayAdapter(Context context, List<ImageResult> images, int imageSize) {
        // The built-in layout id only satisfies the super constructor; getView always inflates
        // item_image_result instead.
        super(context, android.R.layout.simple_list_item_1, images);
        this.context = context;
        this.imageSize = imageSize;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageResult imageResult = getItem(position);
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.item_image_result, parent, false);
        }
        ImageView ivImage = convertView.findViewById(R.id.ivImage);
        // A recycled row still shows its old thumbnail, so it is cleared before the new one loads.
        ivImage.setImageResource(0);
        TextView tvTitle = convertView.findViewById(R.id.tvTitle);
        try {
            // Titles may contain HTML markup, which fromHtml turns into styled text; any failure
            // here is logged and the row is still shown.
            tvTitle.setText(Html.fromHtml(imageResult.getTitle()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The cast requires the ImageView's parent in item_image_result to be a LinearLayout.
        LinearLayout.LayoutParams ivImageLay = (LinearLayout.LayoutParams) ivImage
                .getLayoutParams();
        // Only the height is fixed; the width stays as the layout defines it.
        ivImageLay.height = imageSize;
        ivImage.setLayoutParams(ivImageLay);
        Picasso.with(getContext()).load(imageResult.getThumbUrl()).into(ivImage);
        return convertView;
    }
}
