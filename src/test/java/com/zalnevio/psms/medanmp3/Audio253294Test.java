package com.zalnevio.psms.medanmp3;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Audio253294 opened from the launcher: one test per job of the screen (ScreenJobs).
@RunWith(RobolectricTestRunner.class)
public class Audio253294Test extends ScreenJobs {
    public Audio253294Test() {
        // The tests in ScreenJobs run against the screen class given here.
        super(Audio253294.class);
    }
}
