package com.prireto.bestbfcli.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextSwitcher;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prireto.newcli.R;
import com.google.android.material.button.MaterialButton;

public class ConnectFragment_ViewBinding implements Unbinder {

    /**
     * Copies each view from the inflated layout into the fragment's package-visible fields;
     * ConnectFragment relies on these being set before use.
     */
    public ConnectFragment_ViewBinding(ConnectFragment fragment, View view) {
        fragment.buttonConnect = Utils.b(view, R.id.buttonConnect, "field 'buttonConnect'", MaterialButton.class);
        fragment.connectionInfoTextSwitcher = Utils.b(view, R.id.connectionInfoTextSwitcher, "field 'connectionInfoTextSwitcher'", TextSwitcher.class);
        fragment.connectFragmentImage = Utils.b(view, R.id.connectFragmentImage, "field 'connectFragmentImage'", ImageView.class);
        fragment.settingsIV = Utils.b(view, R.id.settingsIV, "field 'settingsIV'", ImageView.class);
        fragment.buttonTryFullVersion = Utils.b(view, R.id.buttonTryFullVersion, "field 'buttonTryFullVersion'", MaterialButton.class);
    }
}
