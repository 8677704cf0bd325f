/*
 * Lets clients of a local service reach it through the binder without the binder keeping the
 * service alive.
 */
package com.mivorio.dev628627.app685498;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands its clients: serviceRef.get() gives them the service itself.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * get() yields null once the service has been collected.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
