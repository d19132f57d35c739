/*
 * Holds a service reference set once at construction; getService returns that same object to every
 * client.
 */
package com.lorbeto;

import android.os.Binder;

/**
 * Hands a bound client the service itself, for calls within the app's process.
 */
public class ServiceBinder<T> extends Binder {

	private final T service;

	public ServiceBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
