/*
 * Builds the view for one tab: the three-argument constructor inflates a layout chosen by the
 * title, puts the drawable into that layout's icon and adds it as this layout's only child; the
 * title text itself is never shown.
 */
package com.brimeno.theme.ooredoo;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.wt.hiapp.R;

public class CustomTabView extends LinearLayout {

    public CustomTabView(Context context) {
        super(context);
    }

    public CustomTabView(Context context, Drawable img, String title) {
        super(context);
        LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Only an exact, case-sensitive match picks the settings layout; any other title gets the
        // default one.
        if(title.equals("Settings")) {
            View v = li.inflate(R.layout.tab_custom_view_settings, null);
            ImageView icon = (ImageView)v.findViewById(R.id.ivCustomTab);
            icon.setImageDrawable(img);
            addView(v);
        }
        else {
            View v = li.inflate(R.layout.tab_custom_view, null);
            ImageView icon = (ImageView)v.findViewById(R.id.ivCustomTab);
            icon.setImageDrawable(img);
            addView(v);
        }
    }
}
