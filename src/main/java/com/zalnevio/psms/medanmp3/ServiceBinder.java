package com.zalnevio.psms.medanmp3;

import android.os.Binder;

import java.lang.ref.WeakReference;

// Hands a bound client its service through a weak reference.
public class ServiceBinder<S> extends Binder {
    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<S>(service);
    }
}
