package com.zalnevio.psms.medanmp3;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Audio253297 from the launcher: each of its jobs (ScreenJobs).
@RunWith(RobolectricTestRunner.class)
public class Audio253297Test extends ScreenJobs<Audio253297> {
    public Audio253297Test() {
        super(Audio253297.class);
    }
}
