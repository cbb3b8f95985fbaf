/*
 * Checks the connect screen that MainActivity shows right after setup: the communication object
 * exists, the status switcher reads "Ready to connect", the try-full-version button is visible and
 * the connect button is enabled.
 */
package com.prireto.bestbfcli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.prireto.newcli.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsConnectScreenReadyToConnectWithTryFullVersion() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(App.getInstance().getCommunication() != null);
        TextSwitcher status = activity.findViewById(R.id.connectionInfoTextSwitcher);
        // getCurrentView is the child the TextSwitcher displays; RealViewAnimatorShadow lets the
        // platform ViewAnimator code run, so setText writes to this child.
        assertEquals("Ready to connect", ((TextView) status.getCurrentView()).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonTryFullVersion).getVisibility());
        assertTrue(activity.findViewById(R.id.buttonConnect).isEnabled());
    }
}
