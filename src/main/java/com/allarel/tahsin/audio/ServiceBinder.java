/*
 * Wraps a service in a Binder for local binding; clients call reference.get(), which returns null
 * once the service has been collected.
 */
package com.allarel.tahsin.audio;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself. The reference is weak so a client cannot keep a
 * destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> reference;

    public ServiceBinder(T service) {
        reference = new WeakReference<T>(service);
    }
}
