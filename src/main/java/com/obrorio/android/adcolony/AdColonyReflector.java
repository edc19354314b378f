/*
 * Reaches the AdColony SDK only through reflection. Each operation checks isInstalled, invokes a
 * static SDK method with a null receiver, and logs IllegalAccessException and
 * InvocationTargetException instead of throwing them. SDK listener interfaces are met with dynamic
 * proxies whose handlers forward to this package's listener types. The package-visible handles are
 * read by AdPresenter and V4vcRewardHandler.
 */
package com.obrorio.android.adcolony;

import android.app.Activity;

import com.obrorio.android.logging.ErrorReporter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

final class AdColonyReflector {

	private ErrorReporter logger = ErrorReporter.getInstance().forOwner(this);

	/**
	 * Volatile so that a thread reading these handles sees values written by another thread.
	 */
	private volatile Class availabilityListenerClass;
	private volatile Method addAvailabilityListenerMethod;
	private volatile Class v4vcListenerClass;
	private volatile Method addV4vcListenerMethod;
	private volatile Method configureMethod;
	private volatile Class sdkClass;
	private volatile Method setCustomIdMethod;

	volatile Method getZoneIdMethod;
	volatile Method getRewardAmountMethod;
	volatile Method prepopupMethod;
	volatile Method postpopupMethod;
	volatile Method showMethod;

	volatile Class adClass;
	volatile Method isRewardedMethod;

	volatile Method addListenerMethod;
	volatile Class adListenerClass;

	public final void configure (Activity context, String clientOptions, String appId, String... zones) {
		logger.debug("configure");
		logger.addParam("context", context.getLocalClassName());
		logger.addParam("clientOptions", clientOptions);
		logger.addParam("appId", appId);
		logger.addParam("zoneIds", Arrays.toString(zones));
		if (isInstalled()) {
			try {
				// zones is passed as a single array element, matching the SDK method's trailing
				// array or varargs parameter.
				configureMethod.invoke(null, context, clientOptions, appId, zones);
			} catch (IllegalAccessException e) {
				logger.log(e);
			} catch (InvocationTargetException e) {
				logger.log(e);
			}
		} else {
			logger.warn("not installed");
		}
	}

	public final void addAvailabilityListener(AvailabilityListener listener) {
		logger.debug("addAdAvailabilityListener");
		if (isInstalled()) {
			try {
				// The proxy class is defined in the listener interface's own class loader so the
				// SDK can see it and cast it. Each callback goes to AvailabilityHandler.invoke.
				Object proxy = Proxy.newProxyInstance(
						availabilityListenerClass.getClassLoader(),
						new Class[] { availabilityListenerClass },
						new AvailabilityHandler(this, listener)
				);
				addAvailabilityListenerMethod.invoke(null, proxy);
			} catch (IllegalAccessException e) {
				logger.log(e);
			} catch (InvocationTargetException e) {
				logger.log(e);
			}
		} else {
			logger.warn("not installed");
		}
	}

	public final void addV4vcListener(V4vcListener listener) {
		logger.debug("addV4VCListener");
		if (isInstalled()) {
			try {
				// Same pattern as above, with reward callbacks reaching V4vcRewardHandler.
				Object proxy = Proxy.newProxyInstance(
						v4vcListenerClass.getClassLoader(),
						new Class[] { v4vcListenerClass },
						new V4vcRewardHandler(this, listener)
				);
				addV4vcListenerMethod.invoke(null, proxy);
			} catch (IllegalAccessException e) {
				logger.log(e);
			} catch (InvocationTargetException e) {
				logger.log(e);
			}
		} else {
			logger.warn("not installed");
		}
	}

	public final void setCustomId(String customId) {
		logger.debug("setCustomId");
		logger.addParam("customId", customId);
		if (isInstalled()) {
			try {
				setCustomIdMethod.invoke(null, customId);
			} catch (IllegalAccessException e) {
				logger.log(e);
			} catch (InvocationTargetException e) {
				logger.log(e);
			}
		} else {
			logger.warn("not installed");
		}
	}

	public final boolean isInstalled() {
		// sdkClass is the only installed flag. The methods here, AdColonyManager and AdPresenter
		// all gate on it.
		return sdkClass != null;
	}
}
