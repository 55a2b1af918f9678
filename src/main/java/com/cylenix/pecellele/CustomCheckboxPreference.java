/*
 * Checkbox preference that, once its row is bound, lets the title text run onto several lines
 * instead of a single one; the constructors only forward to the superclass.
 */
package com.cylenix.pecellele;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context,
            AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs,
            int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        // Runs first so the superclass fills in the row, and the single-line change made
        // afterwards is the one left in place.
        super.onBindViewHolder(holder);
        // allow the title to wrap onto multiple lines
        TextView textView = (TextView) holder.findViewById(android.R.id.title);
        // The lookup gives null when the row's layout has no view with that id; the row then keeps
        // the superclass's setup unchanged.
        if (textView != null) {
            textView.setSingleLine(false);
        }
    }
}
