package com.cylenix.pecellele;

import android.os.Binder;

/**
 * A binder for clients in the same process: it hands back the service it was built with.
 */
public class LocalBinder<S> extends Binder {

	private final S service;

	public LocalBinder(S service) {
		this.service = service;
	}

	public S getService() {
		return service;
	}
}
