/*
 * Writes each pending scope to storage, reading the scope's current JSON through the saver's
 * ScopeReader. ScopeSaver.scheduleFlush posts this task, and ForceFlushTask runs it directly.
 */
package com.obrorio.android.config;

import com.obrorio.android.config.ConfigManager.ConfigScope;
import com.obrorio.android.config.ConfigManager.ScopeSaver;
import com.obrorio.android.util.MainThreadExecutor;

import java.io.IOException;
import java.util.Date;

final class FlushTask implements Runnable {
    private ScopeSaver saver;

    FlushTask(ScopeSaver saver) {
        this.saver = saver;
    }

    @Override
    public final void run() {
        MainThreadExecutor.getInstance().assertOnMainThread();

        saver.log.info("flush!");
        for (ConfigScope scopeToFlush : saver.pendingScopes) {
            try {
                saver.log.debug("scope", scopeToFlush);
                saver.storage.saveScope(scopeToFlush, saver.scopeReader.getScopeJson(scopeToFlush));
            } catch (IOException ex) {
                saver.log.report(ex);
            }
        }
        // This is recorded even when writes failed, and the next scheduleFlush measures its
        // 30-second delay from here.
        saver.lastFlushTime = new Date().getTime();
    }
}
