/*
 * Flushes the SDK scope right away: it empties the pending set, adds SDK_CONFIG alone and runs the
 * saver's flush task on the main thread. Any other scopes queued earlier are dropped from the set.
 */
package com.obrorio.android.config;

import com.obrorio.android.config.ConfigManager.ConfigScope;
import com.obrorio.android.config.ConfigManager.ScopeSaver;
import com.obrorio.android.util.MainThreadExecutor;

final class ForceFlushTask implements Runnable {
    private ScopeSaver saver;

    ForceFlushTask(ScopeSaver saver) {
        this.saver = saver;
    }

    @Override
    public final void run() {
        MainThreadExecutor.getInstance().assertOnMainThread();

        saver.log.info("forceFlush");
        saver.pendingScopes.clear();
        saver.pendingScopes.add(ConfigScope.SDK_CONFIG);
        saver.flushTask.run();
    }
}
