package com.zalnevio.psms.medanmp3;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Audio253297 opened from the launcher: one test per job of the screen (ScreenJobs).
@RunWith(RobolectricTestRunner.class)
public class Audio253297Test extends ScreenJobs {
    public Audio253297Test() {
        // The tests in ScreenJobs run against the screen class given here.
        super(Audio253297.class);
    }
}
