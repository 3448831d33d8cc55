package com.zalnevio.psms.medanmp3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlayerHelpersTest {
    @Test
    public void timeFormatterWritesMinutesAndSeconds() {
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("1:05", TimeFormatter.format(65999));
        assertEquals("1:01:01", TimeFormatter.format(3661000));
    }

    @Test
    public void blinkHelperRunsTwiceASecondUntilStopped() {
        final int[] runs = {0};
        BlinkHelper blinker = new BlinkHelper(new Runnable() {
            @Override
            public void run() {
                runs[0]++;
            }
        });
        blinker.start();
        blinker.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(4, runs[0]);
        blinker.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(4, runs[0]);
    }
}
