/*
 * Connect screen that shows the connection status and forwards user actions to a host-supplied
 * listener. Status text comes from connection state and error events on the default EventBus. The
 * fragment subscribes to these only while resumed. Because events are missed while it is paused,
 * it also reads the live connection flag on view creation and on resume. Error text stays visible
 * over the later idle state through a shared flag. A missing-configuration error also offers a
 * dialog that opens the driver configuration activity.
 */
package com.prireto.bestbfcli.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import butterknife.ButterKnife;

import com.prireto.bestbfcli.App;
import com.prireto.bestbfcli.SettingsFragment;
import com.prireto.bestbfcli.events.ConnectionErrorEvent;
import com.prireto.bestbfcli.events.ConnectionStateEvent;
import com.prireto.communicationpackage.DriverConfigurationActivity;
import com.prireto.newcli.R;
import com.google.android.material.button.MaterialButton;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ConnectFragment extends Fragment
{
    MaterialButton buttonConnect;

    TextSwitcher connectionInfoTextSwitcher;

    ImageView connectFragmentImage;

    ImageView settingsIV;

    MaterialButton buttonTryFullVersion;

    private ConnectionListener listener;
    /**
     * Set by any error event and never cleared here, so once an error is shown, later None states
     * keep that error text instead of the ready message.
     */
    private boolean errorShown = false;
    /**
     * May be set before the view exists; updateTryFullVersionButton tolerates the missing button,
     * and onCreateView applies the stored value once the button is bound.
     */
    private boolean tryFullVersionHidden;

    private void setConnectionInfo(String info)
    {
        if (connectionInfoTextSwitcher != null)
            connectionInfoTextSwitcher.setText(info);
    }

    private void setupConnectionInfoSwitcher()
    {
        // The factory must be installed before the first setText, which happens in
        // updateConnectButton during onCreateView.
        connectionInfoTextSwitcher.setFactory(() -> {
            TextView myText = new TextView(getActivity());
            myText.setGravity(Gravity.CENTER_HORIZONTAL);
            // setTextSize takes sp, so dividing by scaledDensity makes the text a fixed 50 pixels;
            // with scaledDensity 2.0 this is 25 sp, which is 50 px.
            myText.setTextSize(50F / getActivity().getResources().getDisplayMetrics().scaledDensity);
            return myText;
        });

        Animation in = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_up);
        Animation out = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_up);

        connectionInfoTextSwitcher.setInAnimation(in);
        connectionInfoTextSwitcher.setOutAnimation(out);
    }

    private void updateConnectButton()
    {
        // Reads the communication layer directly rather than waiting for an event, so the screen
        // is correct even after events were missed.
        if (!App.getInstance().getCommunication().isConnected()) {
            connectionInfoTextSwitcher.setText(getString(R.string.ready_to_connect));
            buttonConnect.setEnabled(true);
        } else
        {
            connectionInfoTextSwitcher.setText(getString(R.string.connected));
            buttonConnect.setEnabled(false);
        }
    }

    private void updateTryFullVersionButton()
    {
        if (buttonTryFullVersion != null)
            buttonTryFullVersion.setVisibility(tryFullVersionHidden ? View.GONE : View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.d("aaa", "onCreateView: ");
        View view = inflater.inflate(R.layout.fragment_connect, null);
        // Fills the annotated view fields; every listener setup below depends on this having run
        // first.
        ButterKnife.bind(this, view);

        buttonTryFullVersion.setOnClickListener(v -> {
            if (listener != null)
                listener.onTryFullVersionClicked(); });

        buttonConnect.setOnClickListener(v -> {
            if (listener != null)
                listener.onConnectClicked();
        });

        buttonConnect.setOnLongClickListener(v -> {
            if (listener != null)
                listener.onConnectLongClicked();
            return true;
        });

        // Must precede updateConnectButton, which calls setText on the switcher.
        setupConnectionInfoSwitcher();
        updateConnectButton();

        connectFragmentImage.setOnClickListener(v -> onLogoTapped());
        settingsIV.setOnClickListener(v -> {
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.frameLayout, new SettingsFragment());
            transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
            // Named back-stack entry so Back returns from the settings screen to this one.
            transaction.addToBackStack("settings");
            transaction.commit();
        });

        updateTryFullVersionButton();
        return view;
    }

    /**
     * Callbacks for the host; the listener may be null, and every call site checks for that.
     */
    public interface ConnectionListener
    {
        void onTryFullVersionClicked();
        void onConnectClicked();
        void onConnectLongClicked();
        void onSecretTapsReached();
    }

    public void setListener(ConnectionListener listener)
    {
        this.listener = listener;
    }

    public void setTryFullVersionHidden(boolean tryFullVersionHidden)
    {
        this.tryFullVersionHidden = tryFullVersionHidden;
        updateTryFullVersionButton();
    }

    private int tapCount;

    // Every tap after the fifteenth notifies the listener
    public void onLogoTapped()
    {
        // The counter lives as long as this fragment instance and is never reset, so taps 16, 17
        // and so on each fire the callback.
        tapCount += 1;

        if (tapCount > 15)
        {
            if (listener != null)
                listener.onSecretTapsReached();
        }
    }

    private void openDriverConfiguration()
    {
        // Sets five boolean extras, all true, for the configuration activity, then starts it.
        Intent intent = new Intent(getContext(), DriverConfigurationActivity.class);

        intent.putExtra("BTVisible", true);
        intent.putExtra("BTLEVisible", true);
        intent.putExtra("USBVisible", true);
        intent.putExtra("WiFiVisible", true);
        intent.putExtra("WiFiSettingsVisible", true);

        startActivity(intent);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The isRegistered checks keep a pause without a matching resume from throwing on
        // unregister.
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Resyncs with the real connection state, since events sent while paused were not
        // received.
        updateConnectButton();
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBus(final ConnectionStateEvent event)
    {
        String info = null;
        boolean connectButtonEnabled = false;

        switch (event.getState())
        {
            case None:
                // An earlier error message is left in place rather than overwritten with the ready
                // text.
                if (!errorShown)
                    info = getString(R.string.ready_to_connect);
                // The button is enabled only in the None state; Scanning, PreConnection,
                // Connecting and Connected all fall through with it disabled.
                connectButtonEnabled = true;
                break;

            case Scanning:
                info = "Scanning ...";
                break;

            case PreConnection:
                info = "Setting up ...";
                break;

            case Connecting:
                info = "Connecting ...";
                break;

            case Connected:
                info = getString(R.string.connected);
                break;

            // States not handled above leave both the text and the button unchanged.
            default:
                return;
        }

        if (info != null)
            setConnectionInfo(info);
        // Assumes the view is bound; delivery happens only between onResume and onPause, so the
        // button exists here.
        buttonConnect.setEnabled(connectButtonEnabled);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBus(final ConnectionErrorEvent event)
    {
        String info = null;
        // Set before the switch, so even unhandled error kinds suppress the ready text on the next
        // None state.
        errorShown = true;

        switch (event.getError())
        {
            case DeviceNotAvailable:
                info = "Device not available";
                break;

            case ConnectionError:
                info = "Unable to connect";
                break;

            case DeviceNotFoundDuringScan:
                info = "Device not found";
                break;

            case DeviceError:
                info = "Device error";
                break;

            // The text is set here because this branch returns early and skips the shared
            // setConnectionInfo at the end.
            case DeviceNotConfigured:
                info = "Connection is not configured";
                setConnectionInfo(info);

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogTheme);
                builder.setMessage("Connection is not set up.");
                builder.setTitle("Warning");

                builder.setPositiveButton("Settings", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        openDriverConfiguration();
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                {
                    // Cancel only dismisses the dialog; the status text stays on the
                    // not-configured message.
                    public void onClick(DialogInterface dialog, int id){}
                });

                AlertDialog dialog = builder.create();
                dialog.show();
                return;

            default:
                return;
        }

        if (info != null)
            setConnectionInfo(info);
    }
}
