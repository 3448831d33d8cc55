package com.zalnevio.psms.medanmp3;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Audio253269's jobs from the launcher (FeedScreenJobs).
@RunWith(RobolectricTestRunner.class)
public class Audio253269Test extends FeedScreenJobs {
    public Audio253269Test() {
        super(Audio253269.class, "253269");
    }

    @Override
    boolean showingTrackInfo() {
        return ((Audio253269) screen).showingTrackInfo;
    }
}
