/*
 * Wraps a service in a Binder; a bound client reaches it through serviceReference.get(), which
 * yields null once the service is collected.
 */
package net.SolsaDex.quranmp3;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. It holds only a weak reference, so a client
 * that keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<S> extends Binder {
    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        serviceReference = new WeakReference<S>(service);
    }
}
