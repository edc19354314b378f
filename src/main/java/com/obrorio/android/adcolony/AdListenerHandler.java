/*
 * Forwards the SDK ad listener's start and attempt-finished callbacks, matched by method name, to
 * an AdStateCallback. Any other method called on the proxy is ignored and returns null.
 */
package com.obrorio.android.adcolony;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

final class AdListenerHandler implements InvocationHandler {

	private AdStateCallback callback;
	private AdPresenter presenter;

	AdListenerHandler(AdPresenter presenter, AdStateCallback callback) {
		this.presenter = presenter;
		this.callback = callback;
	}

	@Override
	public final Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		if (method.getName().equals("onAdColonyAdStarted")) {
			callback.onAdStarted();
		} else if (method.getName().equals("onAdColonyAdAttemptFinished")) {
			callback.onAdAttemptFinished();
		}
		return null;
	}
}
