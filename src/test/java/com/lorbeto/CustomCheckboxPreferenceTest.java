/*
 * Checks that binding a CustomCheckboxPreference lifts the one-line limit on its title, so a long
 * title can wrap; the view comes from the preference's own layout resource and is bound through a
 * test view holder.
 */
package com.lorbeto;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

    @Test
    public void boundTitleIsNoLongerSingleLine() {
        // The preference layout is inflated against the support preference theme's attributes, so
        // the application is wrapped in that overlay.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                android.support.v7.preference.R.style.PreferenceThemeOverlay);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("Download tracks over mobile data as well as over wireless networks");
        View view = LayoutInflater.from(context).inflate(preference.getLayoutResource(), null);
        TextView title = view.findViewById(android.R.id.title);
        // The freshly inflated title starts at one line, so the last assertion shows that
        // onBindViewHolder made the change.
        assertEquals(1, title.getMaxLines());

        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));

        assertEquals(preference.getTitle(), title.getText());
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }
}
