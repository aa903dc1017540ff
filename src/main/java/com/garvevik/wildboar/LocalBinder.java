package com.garvevik.wildboar;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Binder of a service bound in this process: serviceRef.get() gives the service itself. */
public class LocalBinder<T> extends Binder {
    /**
     * Weak, so the binder never keeps the service alive; get() gives null once it is collected.
     */
    final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
