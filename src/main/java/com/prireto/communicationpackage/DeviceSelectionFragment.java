/*
 * Fragment that lists devices found by a driver scan and reports the one tapped. onCreateView
 * looks up its views. The owning activity then pushes each batch of results through populateList,
 * which builds a fresh adapter. A tap is passed to the OnDeviceSelectedListener set with
 * setListener.
 */
package com.prireto.communicationpackage;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.prireto.communicationpackage.driver.DeviceInfo;

import java.util.ArrayList;
import java.util.Objects;

public class DeviceSelectionFragment extends Fragment {

    /**
     * Both views are assigned in onCreateView and used by populateList.
     */
    ListView deviceList;
    ProgressBar progressBar;

    private OnDeviceSelectedListener listener;

    /**
     * Replaced on each populateList call. The click handler reads this field at click time, so it
     * reports items from the latest list.
     */
    ArrayAdapter<DeviceInfo> deviceAdapter;

    public DeviceSelectionFragment() {
        // Required empty public constructor
    }

    @Override
    public void onDestroy() {
        super.onDestroy();


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(LayoutResources.device_selection_fragment_layout, container, false);

        deviceList = rootView.findViewById(IdResources.listViewAvailableDevices);

        TextView header = rootView.findViewById(IdResources.title);
        progressBar = rootView.findViewById(IdResources.progressBar);

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);


    }

    public void setListener(OnDeviceSelectedListener listener) {
        this.listener = listener;
    }

    public void populateList(ArrayList<DeviceInfo> deviceInfos, boolean finished) {

        // Results that arrive while the fragment is not attached are dropped, which also keeps
        // getContext below from returning null.
        if (!isAdded()) {
            return;
        }
        Log.d("aaa", "populateList: Fragment not visible");
        Log.d("aaa", "populateList: ");


        // An empty result is shown as a placeholder entry in a list of its own, which is no
        // device to select.
        boolean devicesFound = !deviceInfos.isEmpty();
        if (!devicesFound) {
            deviceInfos = new ArrayList<>();
            deviceInfos.add(new DeviceInfo("No device found", "", 0));
        }

        deviceAdapter = new ArrayAdapter<>(Objects.requireNonNull(getContext()),
                android.R.layout.simple_list_item_1, android.R.id.text1, deviceInfos);

        // Setting the adapter replaces whatever list was shown before.
        deviceList.setAdapter(deviceAdapter);

        // Only found devices get a click listener.
        if (devicesFound) {
            deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Taps are ignored while no listener is set.
                    if (listener != null) {
                        listener.onDeviceSelected(deviceAdapter.getItem(position));
                    }
                }
            });
        }

        // The bar is hidden only when finished is false; with finished true it keeps whatever
        // visibility it already has.
        if (!finished) {
            progressBar.setVisibility(View.GONE);
        }


    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


    }


    public interface OnDeviceSelectedListener {
        /**
         * Receives the DeviceInfo from the current adapter at the tapped position.
         */
        void onDeviceSelected(DeviceInfo deviceInfo);
    }
}
