/*
 * The reference is set once, at construction, so get() yields the creating service until it is
 * garbage collected, and null after that.
 */
package net.mivorio.dev715649.app1007750;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Handed to bound clients. Only a weak reference is kept, so a client holding the binder does not
 * keep a destroyed service alive; callers must null-check what get() returns.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
