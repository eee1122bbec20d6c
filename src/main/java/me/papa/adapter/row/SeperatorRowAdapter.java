/*
 * Inflates the static separator row; it keeps no holder, and bindView sets nothing on the view it
 * gets.
 */
package me.papa.adapter.row;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import me.papa.R;

public class SeperatorRowAdapter {

    public static void bindView(View convertView) {

    }

    public static View createView(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View convertView = inflater.inflate(R.layout.row_seperator, null);
        return convertView;
    }
}
