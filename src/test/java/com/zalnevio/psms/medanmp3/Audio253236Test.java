package com.zalnevio.psms.medanmp3;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Audio253236 opened from the launcher: one test per job of the screen (FeedScreenJobs).
@RunWith(RobolectricTestRunner.class)
public class Audio253236Test extends FeedScreenJobs {
    public Audio253236Test() {
        // The tests in FeedScreenJobs run against the screen class given here.
        super(Audio253236.class);
    }
}
