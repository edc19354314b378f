/*
 * Wraps one zone's settings store and exposes the zone id and the is_available flag.
 */
package com.obrorio.android.adcolony;

import com.obrorio.android.config.ConfigNode;
import com.obrorio.android.config.ConfigStore;

import org.json.JSONObject;

/**
 * abstraction for adcolony configuration
 */
public final class ZoneConfig extends ConfigNode {

	public ZoneConfig(ConfigStore strategy) {
		super(strategy);
	}

	public final void setAvailable(boolean available) {
		// Clearing removes the key instead of storing false. showZone reads a missing flag as
		// false, so both mean unavailable.
		if (available) {
			strategy.putBoolean("is_available", true);
		}
		else {
			strategy.remove("is_available");
		}
	}

	public final String getZoneId() {
		return strategy.getString("zone_id", "");
	}

	@Override
	public final JSONObject toJson() {
		return null;
	}

}
