/*
 * Gets the device position for a nearby list and reloads the list once a position is known.
 * onActivityCreated and onActivityResult call loadLocation(true), which uses the application's
 * last known location when it is valid. Otherwise it clears the stored position, asks
 * LocationService for a fix and registers locationObserver with the application, and
 * locationHandler schedules a one-second poll, a ten-second reminder toast and a three-minute
 * timeout. On each success path (an accurate observer fix, a valid polled location, or a service
 * fetch), stopLocationUpdates cancels the rest before refreshList runs. getLocationParams turns
 * the stored position into query text for requests.
 */
package me.papa.fragment;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Observable;
import java.util.Observer;

import me.papa.PapaApplication;
import me.papa.R;
import me.papa.listener.LocationFetchListener;
import me.papa.location.BestLocationListener;
import me.papa.location.LocationService;
import me.papa.location.PapaLocationManager;
import me.papa.model.CellIdInfo;
import me.papa.model.LocationInfo;
import me.papa.utils.NetworkUtil;
import me.papa.utils.Toaster;

public class BaseNearbyFragment extends BaseGridFragment {

    /**
     * Set from outside this file. When it is non-null, location loading can start even if system
     * location is switched off.
     */
    protected CellIdInfo cellIdInfo;
    protected Location location;
    protected LocationInfo locationInfo;
    /**
     * Becomes true once an accurate observer fix or a service fetch arrives. After that,
     * loadLocation no longer replaces the position with the last known location.
     */
    protected boolean locationReady;
    /**
     * True from startFetchLocation until stopLocationUpdates. While it is set, message 1 keeps
     * re-posting its reminder toast.
     */
    protected boolean fetchingLocation;
    /**
     * Request code expected back in onActivityResult when the user returns from the location
     * settings screen.
     */
    public static final int REQUEST_LOCATION_SETTING = 31;
    
    /**
     * Message codes are 1 for the reminder toast, 2 for the three-minute timeout and 3 for the
     * one-second poll of the last known location. All three are posted by startLocationUpdates.
     */
    protected Handler locationHandler = new Handler() {
        
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // the location is being fetched for more than 10 seconds, show a toast
                    if (fetchingLocation) {
                        // The reminder keeps repeating alongside the one-second polling, until
                        // fetchingLocation is cleared.
                        Toaster.toastShort(R.string.detecting_location);
                        locationHandler.sendEmptyMessageDelayed(1, 10000);
                    }
                break;
                // Timeout: updates stop, then loadLocation(false) either uses a now-valid last
                // known location or starts another service fetch, without re-registering the
                // observer or the timers.
                case 2:
                    stopLocationUpdates();
                    loadLocation(false);
                break;
                case 3:
                    // Once the fragment is detached, the poll is not rescheduled, so polling ends.
                    if (getActivity() != null) {
                        PapaApplication application = (PapaApplication) getActivity().getApplication();
                        Location lastLocation = application.getLastKnownLocation();
                        if (lastLocation != null && application.isLocationValid(lastLocation)) {
                            stopLocationUpdates();

                            location = lastLocation;
                            locationInfo = new LocationInfo(location.getLatitude(), location.getLongitude());
                            refreshList();
                        } else {
                            // No valid location yet, so the poll re-posts itself; for example, a
                            // fix that appears after 4 seconds is picked up on the fourth or fifth
                            // poll.
                            locationHandler.sendEmptyMessageDelayed(3, 1000);
                        }
                    }
    
                break;
                default:
                break;
            }
        };
    };
    
    protected Observer locationObserver = new Observer() {

        @Override
        public void update(Observable observable, Object data) {
            Location location = (Location) data;
            // Only fixes the listener judges accurate enough count. Such a fix is stored and the
            // list is refreshed.
            if (((BestLocationListener) observable).isAccurateEnough(location)) {
                onAccurateLocation(location);
            }
        }
    };

    /**
     * Shared by the observer path. It marks the position ready, cancels the observer and timers,
     * keeps the fix and its coordinates, and reloads or redraws the list.
     */
    private void onAccurateLocation(Location lastKnownLocation) {
        locationReady = true;
        stopLocationUpdates();

        location = lastKnownLocation;
        locationInfo = new LocationInfo(location.getLatitude(), location.getLongitude());
        refreshList();
    }

    /**
     * The listener may be called off the main flow, so refreshList is posted through
     * locationHandler to run on that handler's looper thread; onNotFetched leaves the timers
     * running.
     */
    private void startFetchLocation() {
        fetchingLocation = true;
        LocationService.startFetchLocation(new LocationFetchListener() {

            @Override
            public void onFetched(LocationInfo locationInfo) {
                locationReady = true;

                BaseNearbyFragment.this.locationInfo = locationInfo;

                stopLocationUpdates();

                locationHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        refreshList();
                    }
                });
            }

            @Override
            public void onNotFetched() {
            }

        }, false);
    }

    private void startLocationUpdates() {
        // 180000 ms is three minutes, after which message 2 gives up on live updates.
        int locationUpdateTimeout = 180000;
        ((PapaApplication)getActivity().getApplication()).requestLocationUpdates(locationObserver);
        // Start check handler
        locationHandler.sendEmptyMessageDelayed(3, 1000);
        // Notify user after 10 seconds
        locationHandler.sendEmptyMessageDelayed(1, 10000);
        // Update timeout after 3 minutes
        locationHandler.sendEmptyMessageDelayed(2, locationUpdateTimeout);
    }

    /**
     * Clears all three handler codes so that no poll, reminder or timeout fires after a result.
     * The observer is only removed while an activity is attached.
     */
    private void stopLocationUpdates() {
        if (getActivity() != null) {
            ((PapaApplication) getActivity().getApplication()).removeLocationUpdates(locationObserver);
        }
        fetchingLocation = false;
        locationHandler.removeMessages(3);
        locationHandler.removeMessages(1);
        locationHandler.removeMessages(2);
    }

    /**
     * Without a connection nothing is fetched; the pull-to-refresh view is reset and a toast is
     * shown.
     */
    protected void loadLocation(boolean showLoading) {
        if (getActivity() != null) {
            if (!NetworkUtil.hasConnection()) {
                Toaster.toastLong(R.string.error_network_unkown);
                if (pullToRefreshListView != null)
                    pullToRefreshListView.reset();
            } else {
                PapaApplication application = (PapaApplication) getActivity().getApplication();
                Location lastLocation = application.getLastKnownLocation();
                if (lastLocation != null && application.isLocationValid(lastLocation)) {
                    // If an accurate fix already arrived, a valid last known location is ignored
                    // and nothing is refreshed.
                    if (!locationReady) {
                        location = lastLocation;
                        locationInfo = new LocationInfo(location.getLatitude(), location.getLongitude());

                        refreshList();
                    }
                } else {
                    // Clearing both fields makes getLocationParams return an empty string until a
                    // new position arrives.
                    location = null;
                    locationInfo = null;

                    startFetchLocation();
                    // Only callers passing true also get the observer and the poll, reminder and
                    // timeout messages; the timeout path passes false to avoid restarting them.
                    if (showLoading) {
                        pullToRefreshListView.showLoadMoreView(true);
                        startLocationUpdates();
                    }
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Reuses a position LocationService already holds, which then skips loadLocation below.
        if (LocationService.isLocationInitialized()) {
            this.locationInfo = LocationService.getLocation();
        }
        // if we have already fetched location, not calling loadLocation method
        if (getAdapter().isEmpty() && locationInfo == null
                && (PapaLocationManager.isLocationEnabled(getActivity()) || cellIdInfo != null)) {
            loadLocation(true);
            pullToRefreshListView.showLoadMoreView(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_LOCATION_SETTING) {
            // refresh the list when back from location setting
            if (PapaLocationManager.isLocationEnabled(getActivity()) || cellIdInfo != null) {
                loadLocation(true);
                pullToRefreshListView.showLoadMoreView(true);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Reset on every view creation so that a recreated view fetches a location again instead
        // of trusting old flags.
        fetchingLocation = false;
        locationReady = false;

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing cancels the pending poll, reminder and timeout but leaves the observer
        // registered; onStop removes it.
        locationHandler.removeMessages(3);
        locationHandler.removeMessages(1);
        locationHandler.removeMessages(2);
    }

    @Override
    public void onStop() {
        super.onStop();
        stopLocationUpdates();
    }

    /**
     * An empty adapter triggers a fresh request with clearing on; otherwise the existing rows are
     * only redrawn.
     */
    protected void refreshList() {
        if (getAdapter().isEmpty()) {
            constructAndPerformRequest(true, false);
        } else {
            getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * For example, coordinates 31.2 and 121.5 give "&latitude=31.2&longitude=121.5"; with no
     * position the result is empty.
     */
    protected String getLocationParams() {
        return locationInfo == null ? "" : String.format("&latitude=%s&longitude=%s", locationInfo.getLat(),
                locationInfo.getLon());
    }
}
