/*
 * Writes download settings as typed values into the inherited ConfigStore under fixed keys: ratio
 * and rate as doubles; offset, retries and chunk_size as ints. The ints are boxed into the store's
 * Integer setters. The class adds no getters, so callers read these values back through the store.
 */
package com.obrorio.android.net;

import com.obrorio.android.config.ConfigNode;
import com.obrorio.android.config.ConfigStore;

import org.json.JSONObject;

/**
 * Download settings kept in a config store.
 */
public final class DownloadConfig extends ConfigNode {
    public DownloadConfig(ConfigStore strategy) {
        super(strategy);
    }

    public final void setRatio(double ratio) {
        strategy.putDouble("ratio", ratio);
    }

    public final void setRate(double rate) {
        strategy.putDouble("rate", rate);
    }

    public final void setOffset(int offset) {
        strategy.putInt("offset", offset);
    }

    public final void setRetries(int retries) {
        strategy.putInt("retries", retries);
    }

    /**
     * The stored key is snake_case, "chunk_size", unlike the setter's name.
     */
    public final void setChunkSize(int chunkSize) {
        strategy.putInt("chunk_size", chunkSize);
    }

    @Override
    public final JSONObject toJson() {
        // As in ZoneConfig: no filter, so equals compares the whole store.
        return null;
    }
}
