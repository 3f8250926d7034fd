/*
 * Shows a bundled text asset in a scrollable view. onCreateView builds a ScrollView holding one
 * TextView in code, reads the whole asset into a String through loadFile, and sets it as the text.
 */
package com.tordenor;

import android.content.res.AssetManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class DocReaderFragment extends Fragment {




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        ScrollView scrollView = new ScrollView(getActivity());
        scrollView.setLayoutParams(
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        scrollView.setClickable(true);
        TextView textView = new TextView(getActivity());

        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // getDimensionPixelSize already returns pixels, so the unit must be COMPLEX_UNIT_PX; the
        // default sp unit would scale the size a second time.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.textSize_common_medium));
        textView.setTextColor(Color.BLACK);
        textView.setBackgroundColor(Color.WHITE);
        scrollView.addView(textView);

        AssetManager am = getResources().getAssets();
        InputStream inputStream = null;
        try {
            // If opening fails, the exception is only logged and inputStream stays null; that null
            // is then handed to loadFile and closeQuietly.
            inputStream = am.open("PrivacyPolicy.txt");
        } catch (IOException e) {
            e.printStackTrace();
        }

        String docAsString = loadFile(inputStream);
        // The caller closes the stream here, not loadFile, once its content has been read into
        // memory.
        IOUtils.closeQuietly(inputStream);
        textView.setText(docAsString);

        return scrollView;
    }

    /**
     * Reads the whole stream into one String with IOUtils.toString. On an IOException it logs and
     * returns null, which setText then receives.
     */
    public String loadFile(InputStream inputStream) {
        String docAsString = null;
        try {
            docAsString = IOUtils.toString(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return docAsString;
    }

}
