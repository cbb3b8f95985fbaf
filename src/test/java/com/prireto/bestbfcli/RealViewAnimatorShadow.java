package com.prireto.bestbfcli;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host fix for Robolectric: its default ViewAnimator shadow keeps the shown child apart from the
 * real field that TextSwitcher.setText reads, so the text lands on a hidden child. This shadow
 * implements nothing, so the platform's own ViewAnimator code runs (robolectric.properties).
 */
@Implements(ViewAnimator.class)
public class RealViewAnimatorShadow extends ShadowViewGroup {
}
