/*
 * Binds the four view fields of a CLIFragment to views in its inflated layout by id, and clears
 * them again on unbind. Each lookup uses ButterKnife's findRequiredViewAsType, which throws when
 * the id is missing from the layout or the view has another type, naming the field in its message.
 */
package com.prireto.bestbfcli.fragments;

import android.view.View;
import android.widget.MultiAutoCompleteTextView;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prireto.newcli.R;

public class CLIFragment_ViewBinding implements Unbinder {
    private CLIFragment target;

    public CLIFragment_ViewBinding(CLIFragment fragment, View view) {
        this.target = fragment;
        fragment.CLITV = Utils.findRequiredViewAsType(view, R.id.TV, "field 'CLITV'", TextView.class);
        fragment.commandET = Utils.findRequiredViewAsType(view, R.id.Command, "field 'commandET'", MultiAutoCompleteTextView.class);
        fragment.commandInfoTV = Utils.findRequiredViewAsType(view, R.id.textViewCommandInfo, "field 'commandInfoTV'", TextView.class);
        fragment.scrollView = Utils.findRequiredViewAsType(view, R.id.scrollView, "field 'scrollView'", ScrollView.class);
    }

    /**
     * Nulls the fragment's view references and drops the target, so the views are no longer held
     * through this binding after the fragment's view is torn down.
     */
    @Override
    public void unbind() {
        CLIFragment target = this.target;
        this.target = null;
        target.CLITV = null;
        target.commandET = null;
        target.commandInfoTV = null;
        target.scrollView = null;
    }
}
