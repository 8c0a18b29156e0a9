package com.mitedor.abksani;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. A bound client reads the service itself from
 * serviceReference; the reference is weak, so the binder does not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {
	public final WeakReference<T> serviceReference;

	public LocalBinder(T service) {
		// get() returns null once the service has been collected, so a client checks for that.
		serviceReference = new WeakReference<T>(service);
	}
}
