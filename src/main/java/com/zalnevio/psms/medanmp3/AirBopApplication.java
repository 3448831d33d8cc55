package com.zalnevio.psms.medanmp3;

import android.app.Application;

// The project's base application of the AirBop push service; the code calls nothing of AirBop.
public class AirBopApplication extends Application {
}
