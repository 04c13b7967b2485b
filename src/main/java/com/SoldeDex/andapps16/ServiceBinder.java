/*
 * Binder that carries only a weak reference to the service. A bound client calls
 * serviceReference.get() and must handle null once the service has been collected.
 */
package com.SoldeDex.andapps16;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service object itself, held weakly so the binder does not keep the
 * service alive.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        this.serviceReference = new WeakReference<>(service);
    }
}
