/*
 * Shows the device's stations in a coverflow ViewPager, with one StationCellFragment per station.
 * The user can start the selected station for the picker's minutes or stop every station. Changing
 * the page updates selectedStation and the timer and offline views. reloadStations refreshes
 * station states, the adapter and the page transforms; it runs in onResume and on each
 * "StationsUpdatedNotification" broadcast. Commands go through WebServiceHelper with a
 * StationUpdateCallback, which reads model and selectedStation from this fragment and calls
 * reloadStations when the reply arrives. The arrow buttons page through the stations; paging while
 * a station runs queues a start of the new page's station.
 */
package com.prisafen.irrigationremote.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.prisafen.irrigationremote.R;
import com.prisafen.irrigationremote.activities.TabActivity;
import com.prisafen.irrigationremote.api.WebServiceHelper;
import com.prisafen.irrigationremote.model.Device;
import com.prisafen.irrigationremote.model.Station;
import com.prisafen.irrigationremote.model.Station.RunMode;
import com.prisafen.irrigationremote.model.Station.StationState;
import com.prisafen.irrigationremote.storage.ImageCache;
import com.prisafen.irrigationremote.view.CustomTimePicker;

import java.util.Date;

import me.crosswall.lib.coverflow.core.CoverflowPageTransformer;
import me.crosswall.lib.coverflow.core.PagerContainer;

public class StationsFragment extends Fragment {

    /**
     * Device shared through TabActivity.device, assigned in onCreateView; its stations list may be
     * null and is checked before most uses.
     */
    Device model;
    /**
     * Null until reloadStations picks the first station or a page is selected;
     * StationUpdateCallback copies it when it is built.
     */
    Station selectedStation;
    ViewPager pager;
    private FragmentStatePagerAdapter pagerAdapter;
    CoverflowPageTransformer coverflowTransform;
    TextView timerTitle;
    TextView timerSubtitle;
    TextView offlineText;
    View timerView;
    ImageView onOffImage;
    PagerContainer pagerContainer;
    Button startButton;
    Button stopButton;
    Button forwardButton;
    Button backButton;

    CustomTimePicker timePicker;

    /**
     * Created on first use; pendingRunnable holds the single delayed start that
     * scheduleAutoRefresh may have queued.
     */
    private Handler handler;
    private Runnable pendingRunnable;

    /**
     * Registered in onResume and unregistered in onPause, so broadcasts only reload the pager
     * while the fragment is resumed.
     */
    private BroadcastReceiver stationsUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadStations();
        }
    };

    private ViewPager.OnPageChangeListener pageChangeListener =
            new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageSelected(int i) {

                    // The adapter's count equals the list size, so the modulo leaves a valid index
                    // unchanged: page 3 of 5 selects station 3.
                    selectedStation = model.stations.get(i % model.stations.size());
                    updateViews();
                }

                @Override
                public void onPageScrolled(int i, float f, int j) {
                }

                @Override
                public void onPageScrollStateChanged(int i) {
                }
            };

    /**
     * Starts from the default state (timer hidden, on/off image shown, offline text hidden). An
     * offline device disables both buttons and swaps the image for the offline text. Only a Normal
     * or Test station in Timer state shows its remaining time in place of the image.
     */
    private void updateViews() {

        this.timerView.setVisibility(View.INVISIBLE);
        onOffImage.setVisibility(View.VISIBLE);
        offlineText.setVisibility(View.INVISIBLE);
        startButton.setEnabled(model.enabled);
        stopButton.setEnabled(model.enabled);
        if (!model.enabled) {
            offlineText.setVisibility(View.VISIBLE);
            onOffImage.setVisibility(View.INVISIBLE);
        } else if (
                selectedStation != null &&
                        (selectedStation.mode == RunMode.Normal || selectedStation.mode == RunMode.Test) &&
                        selectedStation.state == StationState.Timer
        ) {
            Station.RemainingTime remaining = selectedStation.getRemainingTime();
            timerTitle.setText(remaining.value);
            timerSubtitle.setText(remaining.unit);
            this.timerView.setVisibility(View.VISIBLE);
            onOffImage.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Refreshes each station's state before notifying the adapter, so getItemPosition and the
     * cells see current data.
     */
    final void reloadStations() {
        if (model.stations != null) {
            for (Station station : model.stations) {
                station.updateState();
            }
        }
        // Cells that report themselves hidden return POSITION_NONE from getItemPosition, so this
        // call drops them and builds new ones through getItem.
        pagerAdapter.notifyDataSetChanged();

        // The first station is selected only when nothing is chosen yet. A saved picker value wins
        // over the device's manual run time.
        if (selectedStation == null) {
            if (model.stations != null && !model.stations.isEmpty()) {
                selectedStation = model.stations.get(0);
                if (getTabActivity().stationMinutes == null)
                    timePicker.setNumMinutes(model.manualRunTimePerStation);
            }
        }

        if (model.stations != null) {

            // Reapply the coverflow transform to the pages already created
            pager.post(new Runnable() {
                @Override
                public void run() {
                    // Only pages inside the offscreen limit are retouched, counted from the first
                    // live page. With 10 as the limit and 15 stations, pages 0 to 9 get the
                    // transform while the current page is 10 or less, and pages 2 to 11 on page 12.
                    int firstItem = Math.max(0, pager.getCurrentItem() - pager.getOffscreenPageLimit());
                    int totalItems = model.stations.size() - firstItem;
                    if (totalItems > pager.getOffscreenPageLimit())
                    {
                        totalItems = pager.getOffscreenPageLimit();
                    }
                    for(int i = firstItem; i < firstItem + totalItems; ++i) {
                        // instantiateItem returns the fragment already held for that position, or
                        // creates it.
                        Fragment fragment = (Fragment) pager.getAdapter().instantiateItem(pager, i);
                        int currentPosition = pager.getCurrentItem();
                        // The offset from the current page is passed as the transform position:
                        // with the current page at 3, page 1 gets -2.
                        coverflowTransform.transformPage(fragment.getView(), i - currentPosition);
                    }
                }
            });
        }
        // Runs last, so the views reflect the selection made above.
        updateViews();
    }

    /**
     * Forward and back keep the index within 0 to size minus 1, and forward does nothing while the
     * stations list is null.
     */
    private void setupButtonListeners() {

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Start sends a Timer command for the selected station, using the picker's current
                // minutes.
                sendStationCommand(StationState.Timer, timePicker.getNumMinutes());
            }
        });

        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Off goes through stopAllStations for the whole device, not just the selected
                // station.
                sendStationCommand(StationState.Off, 0);
            }
        });

        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                int currentIndex = pager.getCurrentItem();
                int nextIndex = currentIndex + 1;

                if ( (model.stations != null) && (nextIndex < model.stations.size()) ) {

                    pager.setCurrentItem(nextIndex);
                    // Reached only when the page actually changed.
                    scheduleAutoRefresh();
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                int currentIndex = pager.getCurrentItem();
                int nextIndex = currentIndex - 1;

                if (nextIndex >= 0) {

                    pager.setCurrentItem(nextIndex);
                    scheduleAutoRefresh();
                }
            }
        });
    }

    /**
     * The adapter reads model.stations on every call, so a list replaced on the device shows after
     * the next notifyDataSetChanged.
     */
    private void createPagerAdapter() {

        pagerAdapter = new FragmentStatePagerAdapter(getChildFragmentManager()) {

            @Override
            public int getCount() {

                // A null stations list gives an empty pager.
                int count = 0;

                if (model.stations != null) {
                    count = model.stations.size();
                }

                return count;
            }

            @Override
            public int getItemPosition(Object object) {
                // Visible cells keep the default position, so only hidden ones are rebuilt when
                // the data changes.
                return ((StationCellFragment)object).isStationHidden() ? POSITION_NONE : super.getItemPosition(object);
            }

            @Override
            public Fragment getItem(int i) {
                // Only the station number reaches the cell; the cell looks the station up again
                // through TabActivity.getStation when its view is built.
                return StationCellFragment.newInstance(getTabActivity(), model.stations.get(i));
            }
        };
    }

    final TabActivity getTabActivity() {
        return (TabActivity) getActivity();
    }

    /**
     * Does nothing without a selection. It stops the refresh timer and shows a modal dialog, which
     * the callback dismisses on success and on failure.
     */
    private void sendStationCommand(StationState state, Integer minutes) {

        if (selectedStation == null) {
            return;
        }

        this.getTabActivity().stopRefreshTimer();
        ProgressDialog dialog = ProgressDialog.show(getActivity(), null, this.getString(R.string.status_updating));

        StationUpdateCallback callback = new StationUpdateCallback(this, state, minutes, dialog);

        if (state == StationState.Off) {
            // A stop ignores selectedStation and sends the whole device.
            WebServiceHelper.getInstance().stopAllStations(model, callback);
        } else {
            WebServiceHelper.getInstance().startStation(selectedStation, model, minutes, callback);
        }
    }

    // After paging while a station runs, start the newly shown station after a short delay
    private void scheduleAutoRefresh() {
        // The handler is created on first use, from a button click.
        if (handler == null) {
            handler = new Handler();
        }
        // Cancels any earlier queued start, so rapid paging sends one command, for the last page,
        // 2 seconds after the last tap.
        if (pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
            pendingRunnable = null;
        }
        // If no station is running, nothing is queued and the earlier start stays cancelled.
        if (model.hasRunningStation()) {

            pendingRunnable = new Runnable() {
                @Override
                public void run() {
                    sendStationCommand(StationState.Timer, timePicker.getNumMinutes());
                }
            };

            handler.postDelayed(pendingRunnable, 2000);
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle) {

        // Inflated without a parent, so the layout's root layout parameters are not applied.
        View root = layoutinflater.inflate(R.layout.fragment_stations, null);

        // The fragment works on TabActivity's Device object, not a copy held here.
        model = getTabActivity().device;

        timerTitle = root.findViewById(R.id.stations_timer_title);
        timerSubtitle = root.findViewById(R.id.stations_timer_subtitle);
        offlineText = root.findViewById(R.id.stations_offline);
        timePicker = root.findViewById(R.id.stations_time_picker);
        startButton = root.findViewById(R.id.stations_start_button);
        stopButton = root.findViewById(R.id.stations_stop_button);
        forwardButton = root.findViewById(R.id.stations_forward_button);
        backButton = root.findViewById(R.id.stations_back_button);

        timerView = root.findViewById(R.id.stations_timer_view);
        onOffImage = root.findViewById(R.id.stations_on_off_image);

        pagerContainer = root.findViewById(R.id.stations_pager_container);
        pager = root.findViewById(R.id.stations_pager);

        createPagerAdapter();

        pagerContainer.setOverlapEnabled(true);

        pager.setAdapter(this.pagerAdapter);
        // reloadStations also uses this limit to choose which pages get the transform again.
        pager.setOffscreenPageLimit(10);
        pager.setClipChildren(false);

        coverflowTransform = new CoverflowPageTransformer(0.3f, -60f, 0.0f, 0.0f);
        pager.setPageTransformer(false, coverflowTransform);

        pager.setOnPageChangeListener(pageChangeListener);
        // selectedStation is still null here; onResume's reloadStations picks the first station.
        pager.setCurrentItem(0);
        pagerAdapter.notifyDataSetChanged();

        setupButtonListeners();

        timerView.setVisibility(View.INVISIBLE);

        // The minutes saved in onPause are restored here; on first use the picker falls back to
        // the device's manual run time.
        if (getTabActivity().stationMinutes != null)
            timePicker.setNumMinutes(getTabActivity().stationMinutes);
        else
            timePicker.setNumMinutes(model.manualRunTimePerStation);

        return root;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving the picker here lets onCreateView and reloadStations restore it instead of the
        // device's manual run time.
        getTabActivity().stationMinutes = timePicker.getNumMinutes();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(stationsUpdatedReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A station start still pending from paging must not run once the screen is gone.
        if (handler != null && pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads before registering, so the view is current even if no broadcast arrives.
        reloadStations();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                stationsUpdatedReceiver, new IntentFilter("StationsUpdatedNotification"));
    }

    /**
     * One pager page. Its arguments hold only the station number, so FragmentStatePagerAdapter can
     * rebuild it. The Station object is resolved from TabActivity when the view is built, and the
     * image comes from ImageCache or falls back to a resource.
     */
    public static class StationCellFragment extends Fragment {

        Station station;
        /**
         * True only when the cache returned a bitmap on the last load; isStationHidden reads it.
         */
        Boolean hasImage = false;
        /**
         * Set on each load to the cache's expiry for this station; null before the first load.
         */
        Date imageExpiry;
        ImageView stationImage;

        public static Fragment newInstance(Activity activity, Station station) {

            final Bundle args = new Bundle();
            args.putInt("stationNum", station.stationNumber);
            return Fragment.instantiate(activity, StationCellFragment.class.getName(), args);
        }

        private TabActivity getTabActivity() {
            return (TabActivity) getActivity();
        }

        @Override
        public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle) {

            // Without a container, no view is built and station stays unset.
            if (viewgroup == null) {
                return null;
            }

            View root = layoutinflater.inflate(R.layout.cell_station, viewgroup, false);

            final Bundle args = getArguments();
            final int stationNum = args.getInt("stationNum");
            // The station is looked up by number each time the view is built.
            station = getTabActivity().getStation(stationNum);

            ((TextView) root.findViewById(R.id.cell_station_name)).setText(station.label);
            ((TextView) root.findViewById(R.id.cell_station_num)).setText(station.stationNumber + "");
            stationImage = root.findViewById(R.id.cell_station_image);
            loadStationImage();

            stationImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The click passes the station number, not the Station object.
                    getTabActivity().showStationDetails(stationNum);
                }
            });

            return root;
        }

        /**
         * A station with no image id is hidden only before its first load, when imageExpiry is
         * still null. A station with an image id is hidden when the cache needs an update, the id
         * is negative, or no bitmap was loaded.
         */
        public boolean isStationHidden() {

            if (station.imageId == null) {
                if (imageExpiry == null)
                    return true;
            } else if (ImageCache.getInstance().needsUpdateAt(station, imageExpiry) || (station.imageId < 0) || !hasImage) {
                return true;
            }
            return false;
        }

        /**
         * On a cache miss it shows TabActivity's resource for the station; on a hit it clears that
         * resource and sets the bitmap.
         */
        public void loadStationImage() {

            Bitmap image = ImageCache.getInstance().loadBitmap(station);

            if (image == null) {
                hasImage = false;
                stationImage.setImageResource(getTabActivity().getStationImageResource(station));
            } else {
                hasImage = true;
                stationImage.setImageResource(0);
                stationImage.setImageBitmap(image);
            }

            // Recorded after every load, hit or miss, so isStationHidden can ask the cache whether
            // this image needs an update.
            imageExpiry = ImageCache.getInstance().getExpiryDate(station);
        }
    }
}
