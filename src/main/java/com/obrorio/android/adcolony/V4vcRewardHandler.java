/*
 * Handles the SDK reward callback by querying the reward object in args[0] through the reflected
 * isRewarded, zone id and amount methods. It calls the listener only when the reward was granted;
 * other methods return null.
 */
package com.obrorio.android.adcolony;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

final class V4vcRewardHandler implements InvocationHandler {

	private AdColonyReflector bridge;
	private V4vcListener listener;

	V4vcRewardHandler(AdColonyReflector bridge, V4vcListener listener) {
		this.bridge = bridge;
		this.listener = listener;
	}

	@Override
	public final Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		if (method.getName().equals("onAdColonyV4VCReward")) {
			if ((Boolean) bridge.isRewardedMethod.invoke(args[0])) {
				String adId = (String) bridge.getZoneIdMethod.invoke(args[0]);
				Integer amount = (Integer) bridge.getRewardAmountMethod.invoke(args[0]);
				listener.onReward(adId, amount);
			}
		}
		return null;
	}
}
