package com.obrorio.android.adcolony;

/**
 * Can be used to find when the ad playing was started and finished
 * 
 */
class AdStateCallback {

	final ShowTask task;

	AdStateCallback(ShowTask task) {
		this.task = task;
	}

	/**
	 * should be invoked when the AdColony ad has started
	 */
	public void onAdStarted() {
		task.manager.logger.debug("onAdColonyAdStarted");
	}

	/**
	 * should be invoked when colony activity is finished
	 */
	public void onAdAttemptFinished() {
		// Runs the completion task given to ShowTask, so the caller learns the ad attempt has
		// ended.
		task.onDone.run();
	}
}
