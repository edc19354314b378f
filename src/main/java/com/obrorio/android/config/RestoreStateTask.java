/*
 * Loads each scope from storage into the manager's slots in enum order, then re-merges; a scope
 * with no saved data becomes an empty object. Any load exception stops the loop and falls back to
 * the defaults task.
 */
package com.obrorio.android.config;

import com.obrorio.android.config.ConfigManager.ConfigScope;

import org.json.JSONObject;

final class RestoreStateTask implements Runnable {
    private ConfigManager config;

    RestoreStateTask(ConfigManager config) {
        this.config = config;
    }

    @Override
    public final void run() {
        config.updateTask = null;
        config.getScheduler().assertOnMainThread();

        config.log.info("restore state");
        boolean restoreFailure = false;
        for (ConfigScope scope : ConfigScope.values()) {
            int priority = scope.getPriority();
            // The slot is cleared first, so a failed load leaves it null, while the slots after it
            // keep their earlier contents.
            config.scopes[priority] = null;

            try {
                config.scopes[priority] = config.saver.getStorage().loadScope(scope);
            } catch (Exception ex) {
                config.log.report(ex);
                restoreFailure = true;
            }

            if (restoreFailure) break;
            if (config.scopes[priority] == null) {
                config.scopes[priority] = new JSONObject();
            }
        }

        if (restoreFailure) { config.populateDefaultsTask.run(); }
        else { config.mergeScopes(); }
    }
}
