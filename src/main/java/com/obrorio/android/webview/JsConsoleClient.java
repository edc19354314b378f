/*
 * Routes web view console output to the engine's logger, picking the level from a two-character
 * prefix.
 */
package com.obrorio.android.webview;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

/**
 * dedicated for debug messages to be print
 */
final class JsConsoleClient extends WebChromeClient {
	private JsEventEngine engine;

	JsConsoleClient(JsEventEngine engine) {
		this.engine = engine;
	}

	@Override
	public final boolean onConsoleMessage(ConsoleMessage message) {
		String srcId;
		if (message.sourceId() == null) {
			srcId = "null";
		}
		else {
			srcId = message.sourceId();
		}

		// A message shorter than two characters can't hold the prefix checked below, so it goes to
		// debug as it is.
		if (message.message().length() < 2) {
			engine.logger.debug("message too short JS: " + message.message() + " at " + message.lineNumber() + ", " + srcId);
			return true;
		}

		if (message.message().substring(0, 2).equals("I ")) {
			engine.logger.log("JS: " + message.message().substring(2) + " at " + message.lineNumber() + ", " + srcId);
			return true;
		}

		engine.logger.debug("JS: " + message.message() + " at " + message.lineNumber() + ", " + srcId);
		// Returning true tells the web view that the message was handled.
		return true;
	}
}
