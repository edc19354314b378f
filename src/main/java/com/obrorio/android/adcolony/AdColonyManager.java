/*
 * Holds per-key AdColony zone settings and starts ad playback for a key on request. configure
 * copies the caller's map and rebuilds the key-to-zone-id and zone-id-to-configs indexes. The
 * first non-empty configure calls init, which posts a ConfigureTask with the distinct zone ids.
 * showZone then looks the key up and posts a ShowTask. Its finish runnable runs at once when a
 * check fails, or later from the ad's listener.
 */
package com.obrorio.android.adcolony;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.obrorio.android.util.ConfigValues;
import com.obrorio.android.util.MainThreadExecutor;
import com.obrorio.android.logging.ErrorReporter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Keeps the AdColony configuration and availability for zones.
 * Shows ads for configured zones and can reject a request.
 */
public final class AdColonyManager {


	/**
	 * callback on a zone reward
	 */
	public interface RewardCallback {
		void onReward(String zoneId, int rewardValue);
	}


	private Map configs;
	private Map zoneIdsByKey;
	private boolean initialized;
	
	ErrorReporter logger;
	String appId;
	Activity activity;	

	volatile AdColonyReflector bridge;

	Handler handler;
	/**
	 * Zone id to the set of ZoneConfigs that share it. Two keys with the same zone id land in one
	 * group, and this map's key set is what init passes on.
	 */
	Map zoneGroups;
	Set availableZones;

	RewardCallback rewardCallback;
	ZoneConfig currentConfig;
	ZoneConfig showingConfig;

	public final void configure(Map config) {
		MainThreadExecutor.getInstance().checkThread();
		logger.debug("setConfig");
		if (!bridge.isInstalled()) {
			logger.debug("sdk is not found");
			return;
		}
		// Equal sizes and an equal ZoneConfig under every existing key mean nothing changed, so
		// the rebuild is skipped. Two empty maps also count as unchanged.
		if (configs.size() == config.size()) {
			boolean identical = true;
			for (Map.Entry me : (Set<Map.Entry>) configs.entrySet()) {
				ZoneConfig v = (ZoneConfig) me.getValue();
				ZoneConfig value = (ZoneConfig) config.get(me.getKey());
				if (value == null) {
					identical = false;
					break;
				}
				else if (!v.equals(value)) {
					identical = false;
					break;
				}
			}
			if (identical) {
				logger.debug("nothing to do");
				return;
			}
		}

		// clone values to prevent sharing of values with the caller.
		HashMap copy = new HashMap();
		for (Map.Entry me : (Set<Map.Entry>) config.entrySet()) {
			String key = (String) me.getKey();
			ZoneConfig vc = (ZoneConfig) me.getValue();
			copy.put(key, new ZoneConfig(vc.strategy.copy((JSONObject) null)));
		}
		configs = copy;

		// Both indexes are emptied before refilling, so keys dropped from the new config leave no
		// entries behind.
		zoneIdsByKey.clear();
		zoneGroups.clear();
		for (Map.Entry me : (Set<Map.Entry>) configs.entrySet()) {
			String vic = (String) me.getKey();
			ZoneConfig zoneConfig = (ZoneConfig) me.getValue();
			String zoneId = zoneConfig.getZoneId();
			// showZone later rejects any config whose is_available flag this leaves unset.
			zoneConfig.setAvailable(availableZones.contains(zoneId));
			zoneIdsByKey.put(vic, zoneId);

			Set group = (Set) zoneGroups.get(zoneId);
			if (group == null) {
				group = new HashSet();
				zoneGroups.put(zoneId, group);
			}
			group.add(zoneConfig);
		}
		
		// Only the first configure with entries initializes. Later changes refresh the maps but
		// post no new ConfigureTask.
		if (!initialized && configs.size() > 0) {
			init();
		}
	}

	private void init() {
		MainThreadExecutor.getInstance().checkThread();
		logger.debug("init");
		if (!bridge.isInstalled()) {
			logger.debug("sdk is not found");
			return;
		}
		initialized = true;
		// HashMap iteration order decides which config becomes current.
		if (configs.values().iterator().hasNext()) {
			currentConfig = (ZoneConfig) configs.values().iterator().next();
		}
		String ids[] = new String[zoneGroups.size()];
		zoneGroups.keySet().toArray(ids);
		handler.post(new ConfigureTask(this, ids));
	}

	public final boolean showZone(String key) {
		MainThreadExecutor.getInstance().checkThread();
		logger.debug("fire");

		// Posted before any check, so rejected requests also post it. On those paths onFinish then
		// runs at once on the calling thread.
		handler.post(new FireStartTask(this));
		final Runnable onFinish = new FireFinishTask(this);

		if (!initialized) {
			logger.warn("AdColony hasn't been initialized");
			onFinish.run();
			return false;
		}

		if (!bridge.isInstalled()) {
			logger.warn("no AdColony SDK was provided, skip");
			onFinish.run();
			return false;
		}

		ZoneConfig zoneConfig = (ZoneConfig) configs.get(key);
		if (zoneConfig == null) {
			logger.warn("no AdColony configuration for the vic " + key);
			onFinish.run();
			return false;
		}

		if (!ConfigValues.optValue(zoneConfig.strategy, "is_available", false)) {
			logger.warn("not available, something went wrong");
			onFinish.run();
			return false;
		}

		// A true result only means the show was queued. onFinish runs when the ad listener reports
		// that the attempt finished.
		handler.post(new ShowTask(this, zoneConfig, onFinish));
		return true;
	}

	public AdColonyManager() {
		// A handler on the main looper, so every task posted through it runs on the main thread.
		this.handler = new Handler(Looper.getMainLooper());
		this.logger = ErrorReporter.getInstance().forOwner(this);
		this.configs = new HashMap();
		this.zoneIdsByKey = new HashMap();
		this.zoneGroups = new HashMap();
		this.availableZones = new HashSet();
	}

}
