/*
 * Binds the activity_main layout's views into typed fields so callers can use them without
 * repeated lookups. inflate builds the view tree from the layout resource, optionally adds it to a
 * parent, and passes the root to bind. bind looks up each required child by its id and fails with
 * an exception naming the first id it cannot find.
 */
package com.fensavia.os.mqttdemo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fensavia.os.mqttdemo.R;

public final class ActivityMainBinding implements ViewBinding {
    public final Button button;
    public final Button button2;
    public final Button button3;
    public final EditText edittext;
    public final ConstraintLayout main;
    /**
     * Holds the same object as main, because bind passes the cast root view for both.
     */
    private final ConstraintLayout rootView;
    public final TextView richtext;

    private ActivityMainBinding(ConstraintLayout rootView, Button button, Button button2, Button button3, EditText edittext, ConstraintLayout main, TextView richtext) {
        this.rootView = rootView;
        this.button = button;
        this.button2 = button2;
        this.button3 = button3;
        this.edittext = edittext;
        this.main = main;
        this.richtext = richtext;
    }

    @Override
    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The root is inflated with attachment off and added by hand afterwards, so parent must be
        // non-null whenever attachToParent is true.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityMainBinding bind(View rootView) {
        // id is reassigned before each lookup so that a null result leaves the failing id in place
        // for the error message. For example, if button2 is absent, id still holds R.id.button2
        // when the loop of checks falls through, and that resource name is reported.
        int id = R.id.button;
        Button button = (Button) ViewBindings.findChildViewById(rootView, id);
        if (button != null) {
            id = R.id.button2;
            Button button2 = (Button) ViewBindings.findChildViewById(rootView, id);
            if (button2 != null) {
                id = R.id.button3;
                Button button3 = (Button) ViewBindings.findChildViewById(rootView, id);
                if (button3 != null) {
                    id = R.id.edittext;
                    EditText edittext = (EditText) ViewBindings.findChildViewById(rootView, id);
                    if (edittext != null) {
                        // main is not looked up; the root itself is cast, so the root must be a
                        // ConstraintLayout.
                        ConstraintLayout main = (ConstraintLayout) rootView;
                        id = R.id.richtext;
                        TextView richtext = (TextView) ViewBindings.findChildViewById(rootView, id);
                        if (richtext != null) {
                            return new ActivityMainBinding((ConstraintLayout) rootView, button, button2, button3, edittext, main, richtext);
                        }
                    }
                }
            }
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
