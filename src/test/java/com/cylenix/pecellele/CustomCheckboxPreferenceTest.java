package com.cylenix.pecellele;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.v7.preference.PreferenceViewHolder;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

    @Test
    public void theTitleWrapsAndTheCheckboxShowsTheState() {
        Application app = RuntimeEnvironment.getApplication();
        LinearLayout row = new LinearLayout(app);
        TextView title = new TextView(app);
        title.setId(android.R.id.title);
        title.setSingleLine(true);
        CheckBox checkbox = new CheckBox(app);
        checkbox.setId(android.R.id.checkbox);
        row.addView(title);
        row.addView(checkbox);

        CustomCheckboxPreference preference = new CustomCheckboxPreference(app);
        preference.setTitle("Download tracks only over a network that costs nothing to use");
        preference.setChecked(true);
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));

        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
        assertEquals("Download tracks only over a network that costs nothing to use", title.getText().toString());
        assertTrue(checkbox.isChecked());
    }
}
