package com.zalnevio.psms.medanmp3;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Audio253294 from the launcher: each of its jobs (ScreenJobs).
@RunWith(RobolectricTestRunner.class)
public class Audio253294Test extends ScreenJobs<Audio253294> {
    public Audio253294Test() {
        super(Audio253294.class);
    }
}
