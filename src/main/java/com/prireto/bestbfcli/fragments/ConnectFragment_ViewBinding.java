/*
 * Binds the connect fragment's five view fields to views found by id in the inflated layout.
 * unbind then clears them again.
 */
package com.prireto.bestbfcli.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextSwitcher;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prireto.newcli.R;
import com.google.android.material.button.MaterialButton;

public class ConnectFragment_ViewBinding implements Unbinder {
    private ConnectFragment target;

    public ConnectFragment_ViewBinding(ConnectFragment fragment, View view) {
        this.target = fragment;
        // A required lookup throws if the id is missing or the view has the wrong type, so layout
        // and field must stay in step.
        fragment.buttonConnect = Utils.findRequiredViewAsType(view, R.id.buttonConnect, "field 'buttonConnect'", MaterialButton.class);
        fragment.connectionInfoTextSwitcher = Utils.findRequiredViewAsType(view, R.id.connectionInfoTextSwitcher, "field 'connectionInfoTextSwitcher'", TextSwitcher.class);
        fragment.connectFragmentImage = Utils.findRequiredViewAsType(view, R.id.connectFragmentImage, "field 'connectFragmentImage'", ImageView.class);
        fragment.settingsIV = Utils.findRequiredViewAsType(view, R.id.settingsIV, "field 'settingsIV'", ImageView.class);
        fragment.buttonTryFullVersion = Utils.findRequiredViewAsType(view, R.id.buttonTryFullVersion, "field 'buttonTryFullVersion'", MaterialButton.class);
    }

    @Override
    public void unbind() {
        // Reads and clears the stored target first, then nulls each field so the fragment stops
        // referencing the destroyed views.
        ConnectFragment target = this.target;
        this.target = null;
        target.buttonConnect = null;
        target.connectionInfoTextSwitcher = null;
        target.connectFragmentImage = null;
        target.settingsIV = null;
        target.buttonTryFullVersion = null;
    }
}
