package com.obrorio.android.config;

import com.obrorio.android.config.ConfigManager.ConfigListener;
import com.obrorio.android.config.ConfigManager.ConfigScope;

import org.json.JSONException;
import org.json.JSONObject;

final class PartialUpdateTask implements Runnable {
    private ConfigManager config;

    PartialUpdateTask(ConfigManager config) {
        this.config = config;
    }

    @Override
    public final void run() {
        config.getScheduler().assertOnMainThread();

        // While the initial load is pending it runs first, here and in place of any queued run,
        // so the patch is not applied to scopes about to be overwritten. This run then posts
        // itself again and returns with pendingUpdate left queued.
        if (config.updateTask != null) {
            // we need to postpone partial update
            config.getScheduler().cancel(config.updateTask);
            config.updateTask.run();
            config.updateTask = null;
            config.getScheduler().cancel(config.partialUpdateTask);
            config.getScheduler().post(config.partialUpdateTask);
            return;
        }
        config.log.trace("partial update");
        JSONObject pendingCopy;
        // Take and clear the patch under the lock, so changes arriving during the merge start a
        // new patch.
        synchronized (config) {
            pendingCopy = config.pendingUpdate;
            config.pendingUpdate = null;
        }

        JSONObject theChange = null;

        if (pendingCopy != null) {
            config.log.debug("syncPartialChanges", pendingCopy);

            try {
                // RestoreStateTask can leave slots null.
                if (config.scopes[ConfigScope.SDK_CONFIG.getPriority()] == null) {
                    config.scopes[ConfigScope.SDK_CONFIG.getPriority()] = new JSONObject();
                }
                // Listeners are only called when this returns non-null.
                theChange = JsonStore.mergeDiff(config.mergedJson, config.scopes, ConfigScope.SDK_CONFIG.getPriority(), pendingCopy, config.log);

                config.saver.scheduleFlush(ConfigScope.SDK_CONFIG);
            }
            catch (JSONException e) {
                // pendingUpdate is already cleared, so this patch is dropped.
                config.log.report(e);
                return;
            }

            config.log.debug("theChange", theChange);
        }
        else {
            config.log.trace("nothing to do");
        }

        // if there is a json patch
        if (theChange != null) {
            // The tree is rebuilt from mergedJson. Listeners get both the effective patch and the
            // raw SDK patch.
            config.rebuildConfigTree();
            for (ConfigListener listener : config.listeners) {
                listener.onConfigChanged(config.mergedConfig, theChange, pendingCopy);
            }
        }
    }
}
