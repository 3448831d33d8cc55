/*
 * Checks that the manifest's AndromoApplication was created and is exposed as the static context.
 * It also checks that the launcher lists eight screens and that a tap on position 3 starts
 * Audio253277.
 */
package com.zalnevio.psms.medanmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void applicationFromTheManifestRanOnCreate() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AndromoApplication);
        // getContext must return the very instance Robolectric created.
        assertSame(RuntimeEnvironment.getApplication(), AndromoApplication.getContext());
    }

    @Test
    public void launcherListsTheEightScreensAndOpensTheOneTapped() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.getListView();
        assertEquals(8, list.getAdapter().getCount());
        for (int i = 0; i < 8; i++) {
            // Prints each title only; the rows are not asserted one by one.
            System.out.println(list.getAdapter().getItem(i));
        }
        // The fourth row's title must be Audio253277's title string.
        assertEquals(main.getString(R.string.Audio253277_activity_title), list.getAdapter().getItem(3));
        list.performItemClick(null, 3, 3);
        Intent started = org.robolectric.Shadows.shadowOf(main).getNextStartedActivity();
        // The started intent's component must name that screen's class.
        assertEquals("com.zalnevio.psms.medanmp3.Audio253277", started.getComponent().getClassName());
    }
}
