/*
 * Builds one SDK ad object for a zone through reflection, optionally wrapped with dialogs before
 * and after, then attaches a state listener and shows it. The constructor captures the needed
 * handles from AdColonyReflector. withListener and show only warn when no ad object exists.
 */
package com.obrorio.android.adcolony;

import com.obrorio.android.logging.ErrorReporter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Show AdColony view.
 */
final class AdPresenter {


	private volatile Class listenerClass;
	private volatile Method showMethod;
	private volatile Method addListenerMethod;
	
	private ErrorReporter logger = ErrorReporter.getInstance().forOwner(this);
	private volatile Object adObject;

	public AdPresenter(AdColonyReflector reflector, String zoneId, boolean dialogBefore, boolean dialogAfter) {
		logger.debug("init");
		logger.addParam("zoneId", zoneId);
		logger.addParam("dialogBefore", dialogBefore);
		logger.addParam("dialogAfter", dialogAfter);
		if (reflector.isInstalled()) {
			Object ad = null;
			try {
				// If the zone-id constructor can't be found or invoked, ad stays null and adObject
				// ends up null. Later calls then only log.
				ad = reflector.adClass.getConstructor(String.class).newInstance(zoneId);
				showMethod = reflector.showMethod;
				listenerClass = reflector.adListenerClass;
				addListenerMethod = reflector.addListenerMethod;

				// optionally show a dialog before and after the ad:
				if (dialogBefore) {
					// Each popup call returns the ad object to use next. If one throws, ad keeps
					// the last object obtained, which is still stored below.
					ad = reflector.prepopupMethod.invoke(ad);
				}
				if (dialogAfter) {
					ad = reflector.postpopupMethod.invoke(ad);
				}
			} catch (java.lang.InstantiationException e) {
				logger.warn(e.getMessage());
				logger.addCause(e);
			} catch (IllegalAccessException e) {
				logger.warn(e.getMessage());
				logger.addCause(e);
			} catch (InvocationTargetException e) {
				logger.warn(e.getMessage());
				logger.addCause(e);
			} catch (NoSuchMethodException e) {
				logger.warn(e.getMessage());
				logger.addCause(e);
			}
			adObject = ad;
		}
		else {
			logger.info("not installed");
		}
	}

	public final AdPresenter withListener(AdStateCallback callback) {
		logger.debug("withListener");

		if (adObject == null) {
			logger.warn("not initialized");
			return this;
		}
		// Proxy for the SDK ad listener. AdListenerHandler passes its start and finish callbacks
		// on to callback.
		Object proxy = Proxy
				.newProxyInstance(
						listenerClass.getClassLoader(),
						new Class[] { listenerClass },
						new AdListenerHandler(this, callback)
				);
		try {
			addListenerMethod.invoke(adObject, proxy);

		} catch (IllegalAccessException e) {
			logger.log(e);
		} catch (InvocationTargetException e) {
			logger.log(e);
		}
		// Returns this on every path so that calls can be chained.
		return this;
	}

	/**
	 * shows the Ad itself.
	 */
	public final void show() {
		logger.debug("show");
		if (adObject == null) {
			logger.warn("not initialized");
			return;
		}
		try {
			showMethod.invoke(adObject);
		} catch (IllegalAccessException e) {
			logger.log(e);
		} catch (InvocationTargetException e) {
			logger.log(e);
		}
	}

}
