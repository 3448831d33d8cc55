package com.zalnevio.psms.medanmp3;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Audio253293 opened from the launcher: one test per job of the screen (FeedScreenJobs).
@RunWith(RobolectricTestRunner.class)
public class Audio253293Test extends FeedScreenJobs {
    public Audio253293Test() {
        // The tests in FeedScreenJobs run against the screen class given here.
        super(Audio253293.class);
    }
}
