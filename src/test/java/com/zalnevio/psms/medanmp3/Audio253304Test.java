package com.zalnevio.psms.medanmp3;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Audio253304 opened from the launcher: one test per job of the screen (FeedScreenJobs).
@RunWith(RobolectricTestRunner.class)
public class Audio253304Test extends FeedScreenJobs {
    public Audio253304Test() {
        // The tests in FeedScreenJobs run against the screen class given here.
        super(Audio253304.class);
    }
}
