/*
 * Empty Fragment subclass adding no views, state or behaviour.
 */
package com.prireto.bestbfcli.fragments;

import androidx.fragment.app.Fragment;

public final class PlaceholderFragment extends Fragment
{
}
