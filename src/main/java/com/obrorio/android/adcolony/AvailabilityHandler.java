/*
 * Forwards the SDK availability callback to an AvailabilityListener, taking availability from the
 * first argument and the zone id from the second. Any other method returns null.
 */
package com.obrorio.android.adcolony;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

final class AvailabilityHandler implements InvocationHandler {

	private AvailabilityListener listener;

	AvailabilityHandler(AdColonyReflector reflector, AvailabilityListener listener) {
		this.listener = listener;
	}

	@Override
	public final Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		if (method.getName().equals("onAdColonyAdAvailabilityChange")) {
			Boolean available = (Boolean) args[0];
			String zoneId = (String) args[1];
			listener.onAvailabilityChange(available, zoneId);
		}
		return null;
	}

}
