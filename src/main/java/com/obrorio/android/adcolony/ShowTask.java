/*
 * Runs on the main handler after showZone queues it. It builds an AdPresenter whose popup flags
 * come from the zone settings, with false when a flag is absent. It attaches an AdStateCallback
 * that runs onDone when the attempt finishes, records the zone as showingConfig, then shows the
 * ad.
 */
package com.obrorio.android.adcolony;

import com.obrorio.android.util.ConfigValues;

final class ShowTask implements Runnable {

	private ZoneConfig zone;
	final AdColonyManager manager;
	final Runnable onDone;

	ShowTask(AdColonyManager manager, ZoneConfig zone, Runnable onDone) {
		this.manager = manager;
		this.zone = zone;
		this.onDone = onDone;
	}

	@Override
	public final void run() {
		AdPresenter presenter = new AdPresenter(manager.bridge, zone.getZoneId(),
				ConfigValues.optValue(zone.strategy, "is_show_v4vc_prepopup", false),
				ConfigValues.optValue(zone.strategy, "is_show_v4vc_postpopup", false));

		presenter.withListener( new AdStateCallback(this) );
		manager.showingConfig = zone;

		presenter.show();
	}
}
