/*
 * Shows a location picker: a search box over a list of places, filled from a PoiFetcher, with a
 * fixed default entry at the top. A caller must first call fetchNearbyVenues, which stores the
 * coordinates and creates the fetcher; later searches from the keyboard reuse both. Every result,
 * whether nearby or searched, goes through the shared fetcherListener, which rebuilds the
 * adapter's list and hides the loading view. When a place is chosen, notifyPoiSelected passes it
 * to the registered OnPoiSelectedListener.
 */
package me.papa.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import me.papa.R;
import me.papa.adapter.PoiSearchAdapter;
import me.papa.fragment.PoiFetcher;
import me.papa.fragment.PoiFetcher.PoiFetcherListener;
import me.papa.model.Venues;

public class PoiSearchView extends LinearLayout {

	private FragmentActivity activity;

	private ListView listView;
	PoiFetcher poiFetcher;
	private PoiSearchAdapter poiAdapter;
	EditText editText;
	View clearButton;
	View loadingView;
	String defaultPoi = null;
	private OnPoiSelectedListener poiSelectedListener;
	/**
	 * Stays 0 until fetchNearbyVenues sets it; keyboard searches reuse these values.
	 */
	double latitude = 0f, longitude = 0f;
	/**
	 * Both the nearby fetch and the text search report here, so each result set replaces the
	 * previous list instead of adding to it.
	 */
	PoiFetcherListener fetcherListener = new PoiFetcherListener() {

		@Override
		public void onVenuesFetched(Venues[] venues) {
			getPoiAdapter().clearVenues();
			// The default POI is always listed first
			Venues venue = new Venues();
			// The default entry is built when results arrive, so a later setDefaultPOI call shows
			// up with the next fetch or search.
			venue.setName(defaultPoi);
			venue.setAddress(defaultPoi);
			getPoiAdapter().addVenue(venue);
			if (venues != null && venues.length > 0) {
				getPoiAdapter().addVenues(Arrays.asList(venues));
			}
			getPoiAdapter().notifyDataSetChanged();
			loadingView.setVisibility(View.GONE);
		}
	};

	public PoiSearchView(String defaultPoi, Context context) {
		super(context, null);
		this.defaultPoi = defaultPoi;
		// The context must be a FragmentActivity, because its support loader manager feeds the
		// PoiFetcher.
		this.activity = (FragmentActivity) context;
		View layout = View.inflate(activity, R.layout.activity_poi_search, null);
		listView = (ListView) layout.findViewById(R.id.poilistView);
		editText = (EditText) layout.findViewById(R.id.search_edittext);
		clearButton = layout.findViewById(R.id.clear_button);
		loadingView = layout.findViewById(R.id.loadingView);
		setPoiAdapter(getPoiAdapter());

		listView.setAdapter(getPoiAdapter());
		// The '#' placeholder in the hint is replaced by the search icon
		Drawable drawable = getResources().getDrawable(R.drawable.ticket_search_small);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		SpannableString ss = new SpannableString(" # " + getResources().getString(R.string.search_poi));
		// Indices 1 to 2 cover only the '#', so the icon keeps one space on each side before the
		// hint text.
		ss.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), 1, 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		editText.setHint(ss);

		clearButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				editText.setText("");
			}
		});

		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() > 0) {
					clearButton.setVisibility(View.VISIBLE);
				} else {
					clearButton.setVisibility(View.GONE);
				}
			}
		});

		editText.setOnEditorActionListener(new EditText.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// A search runs on a keyboard action (no key event) or on the Enter key-down.
				if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
					// poiFetcher is only assigned in fetchNearbyVenues, so that call must come
					// before a search. The query is trimmed, so "  cafe " is sent as "cafe".
					poiFetcher.searchVenues(latitude, longitude, editText.getText().toString().trim(), fetcherListener);
				}
				// Returning false leaves the action unconsumed, so the editor's default handling
				// still runs.
				return false;
			}
		});
		addView(layout);
	}

	public final void fetchNearbyVenues(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
		// A new fetcher is made on each call, and later searches go through the newest one.
		poiFetcher = new PoiFetcher(activity.getSupportLoaderManager());
		poiFetcher.fetchVenues(latitude, longitude, fetcherListener);
	}

	/**
	 * Does nothing when no listener is registered.
	 */
	public final void notifyPoiSelected(String poi) {
		if (poiSelectedListener != null) {
			poiSelectedListener.onPoiSelected(poi);
		}
	}

	/**
	 * Created lazily so the adapter can receive the activity and this view.
	 */
	public PoiSearchAdapter getPoiAdapter() {
		if (poiAdapter == null) {
			poiAdapter = new PoiSearchAdapter(activity, this);
		}
		return poiAdapter;
	}

	public void setDefaultPOI(String defaultPOI) {
		this.defaultPoi = defaultPOI;
	}

	public void setOnPoiSelectedListener(
			OnPoiSelectedListener poiSelectedListener) {
		this.poiSelectedListener = poiSelectedListener;
	}

	public void setPoiAdapter(PoiSearchAdapter poiAdapter) {
		this.poiAdapter = poiAdapter;
	}

	public interface OnPoiSelectedListener {

		public void onPoiSelected(String poi);
	}
}
