package com.zalnevio.psms.medanmp3;

// The analytics listener handed to Flurry's config; the Flurry stand-in calls nothing on it.
public class AnalyticsListener {
}
