/*
 * Lets a bound client reach its service through a weak reference, so holding the binder does not
 * keep the service alive; serviceRef.get() returns null once the service is collected.
 */
package com.zallerel.republik;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service hands to its clients; serviceRef yields the service itself.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) { serviceRef = new WeakReference<>(service); }
}
