/*
 * The weak reference leaves the service collectable; serviceReference.get() returns null once it
 * is gone.
 */
package com.mivorio.dev476632.app493617;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients of a local service; it holds the service weakly.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<>(service);
	}
}
