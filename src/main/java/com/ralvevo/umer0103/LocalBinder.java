package com.ralvevo.umer0103;

import android.os.Binder;

/**
 * Returned by a service's onBind, so that a client in the same package can call the service.
 */
public class LocalBinder<T> extends Binder
{
	private final T service;

	public LocalBinder(T service)
	{
		this.service = service;
	}

	public T getService()
	{
		return service;
	}
}
