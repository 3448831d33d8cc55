package com.zalnevio.psms.medanmp3;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Audio253293's jobs from the launcher (FeedScreenJobs).
@RunWith(RobolectricTestRunner.class)
public class Audio253293Test extends FeedScreenJobs {
    public Audio253293Test() {
        super(Audio253293.class, "253293");
    }

    @Override
    boolean showingTrackInfo() {
        return ((Audio253293) screen).showingTrackInfo;
    }
}
