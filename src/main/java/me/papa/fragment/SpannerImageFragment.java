/*
 * Full-view fragment for a single image. newInstance stores the given Bundle as arguments.
 * onCreate reads the image URL from them under "me.papa.SpannerImageFragment.url", and
 * onCreateView inflates the layout and hands that URL to the PaPerLoadImageView.
 */
package me.papa.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import me.papa.R;
import me.papa.widget.PaPerLoadImageView;

public class SpannerImageFragment extends Fragment
{
    private String url;

    public static SpannerImageFragment newInstance(Bundle args)
    {
        SpannerImageFragment fragment = new SpannerImageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments, or without that key, url stays null and null is what setUrl receives.
        if (args != null)
        {
            url = args.getString("me.papa.SpannerImageFragment.url");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View result = inflater.inflate(R.layout.fragment_spanner_image, container, false);
        PaPerLoadImageView paPerLoadImageView = (PaPerLoadImageView)result.findViewById(R.id.spanner_image);
        paPerLoadImageView.setUrl(url);
        return result;
    }
}
