/*
 * Checks on a real preference screen that a CustomCheckboxPreference shows its whole title over
 * several lines and a checkbox ticked from its default value. The activity builds the screen
 * through a preference fragment, and the test finds the title and checkbox by the platform ids.
 */
package com.cylenix.pecellele;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

    /**
     * Long enough that a title limited to a few lines would be cut, so the max-lines check has
     * something to catch.
     */
    private static final String TITLE = "Download tracks only over a network that costs nothing to use";

    public static class SettingsActivity extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme and the preference overlay go on before super.onCreate, because
            // PreferenceFragmentCompat needs the preferenceTheme attribute that the overlay
            // supplies and fails to inflate without it.
            setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light);
            getTheme().applyStyle(android.support.v7.preference.R.style.PreferenceThemeOverlay, true);
            super.onCreate(savedInstanceState);
            // commitNow adds the fragment at once, so its views exist by the time setupActivity
            // returns.
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new SettingsFragment()).commitNow();
        }
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getContext());
            CustomCheckboxPreference preference = new CustomCheckboxPreference(getContext());
            preference.setKey("download_on_wifi_only");
            preference.setTitle(TITLE);
            // Nothing is stored under this key yet, so the default true is what the checkbox
            // shows.
            preference.setDefaultValue(true);
            screen.addPreference(preference);
            setPreferenceScreen(screen);
        }
    }

    @Test
    public void onAPreferenceScreenTheTitleWrapsAndTheCheckboxShowsTheState() {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);

        TextView title = activity.findViewById(android.R.id.title);
        CheckBox checkbox = activity.findViewById(android.R.id.checkbox);
        assertEquals(TITLE, title.getText().toString());
        // Integer.MAX_VALUE is the widget's value for no line limit, so the title wraps instead of
        // being cut.
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
        assertTrue(checkbox.isChecked());
    }
}
