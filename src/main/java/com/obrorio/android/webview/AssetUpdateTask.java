/*
 * Reloads the event-handler script: reads the asset bytes, stops when they equal the current
 * source, and otherwise builds a new web view for the engine on the main thread.
 */
package com.obrorio.android.webview;

import android.os.Looper;

import com.obrorio.android.util.MainThreadExecutor;

import java.util.Arrays;

final class AssetUpdateTask implements Runnable {

	private JsEventEngine engine;

	AssetUpdateTask(JsEventEngine engine) {
		this.engine = engine;
	}

	@Override
	public final void run() {
		byte[] newJs = this.engine.assetsManager.readAsset("event_handler_js");
		this.engine.logger.debug("on asset updated");

		// A missing asset keeps the old source, which is then loaded into a fresh view again.
		if (newJs != null) {
			if (Arrays.equals(newJs, this.engine.jsSource)) {
				this.engine.logger.debug("Same brain, skip");
				return;
			}
			this.engine.jsSource = newJs;
		}
		// Holds the engine lock so the source check and view creation don't interleave with the
		// bridge's onReady, which takes the same lock.
		synchronized (this.engine) {
			if (this.engine.jsSource != null) {
				MainThreadExecutor.getInstance().checkThread();
				if ( Looper.getMainLooper() == Looper.myLooper())
					this.engine.initWebView();
				else {
					this.engine.handler.post(new WebViewInitTask(this.engine));
				}
			}
		}
	}
}
