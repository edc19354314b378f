/*
 * Runs a JavaScript event-handler script in a hidden web view and calls into it from Java, waiting
 * for each answer. The script comes from the event_handler_js asset. AssetUpdateTask loads it into
 * loadingWebView through initWebView, and the page's call to Android.onReady makes that view
 * active. calculateCurrentFlow and fetchState build a JSON input, store it in pendingInputs under
 * a random UUID, post an evaluation task, and block in awaitResponse until onResult fills
 * pendingResults. parseResponse pushes config and dirty_events to the ConfigListener and returns
 * the output object. The engine's own monitor guards both maps and the view swap.
 */
package com.obrorio.android.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.obrorio.android.assets.AssetsManager;
import com.obrorio.android.assets.AssetsManager.AssetsListener;
import com.obrorio.android.config.JsonEditor;
import com.obrorio.android.util.DeviceInfo;
import com.obrorio.android.util.MainThreadExecutor;
import com.obrorio.android.logging.ErrorReporter;
import com.obrorio.android.session.ClientSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides logic to calculate configuration flow and generate events with input params.
 * The calculation is done by the event handler Javascript running in a web view.
 */
public final class JsEventEngine implements AssetsListener {

	/**
	 * onConfigUpdated receives the config and dirty_events from a response. onEngineReady fires
	 * once a freshly loaded page becomes active.
	 */
	public interface ConfigListener {
		void onConfigUpdated(JSONObject jsonObject, List streams);

		void onEngineReady();
	}

	/**
	 * Pieces joined around config, escaped name, event info and client fields, giving [{"config":
	 * C, "event": {"name": "N", "info": {"info": I}}, ...client fields}].
	 */
	private static final String[] flowTemplate = {
            "[{\"config\":  "
		,
            ",\"event\": {       \"name\" : "
		,
            ",        \"info\" :{               \"info\":  "
		,
            "           }       }"
		,
		"}]"
	};
	/**
	 * The same shape without the event: [{"config": C, ...client fields}].
	 */
	private static final String[] statePayloadTemplate = {
		"[{\"config\":  ",
		"}]"
	};

	Handler handler;
	/**
	 * Callback id to the input string the page fetches through getInputParams. An entry exists
	 * only while its request is in flight.
	 */
	private volatile HashMap pendingInputs;
	/**
	 * Callback id to the raw result string, filled by storeResult and consumed by awaitResponse.
	 */
	Map pendingResults;

	private ConfigSource configSource;
	private ClientSession session;

	ErrorReporter logger;
	/**
	 * Stays empty until setDeviceInfo runs, and payloads skip it while its length is at most 5.
	 */
	private String clientInfoJson = "";

	private Context context;

	WebView activeWebView;
	/**
	 * Web view whose content is being loaded.
	 * Becomes the active one once its page reports it is ready.
	 **/
	private WebView loadingWebView;

	/**
	 * Current script bytes, compared with new asset bytes to skip identical reloads.
	 */
	byte[]  jsSource;

	AssetsManager assetsManager;
	private ConfigListener listener;

	public JsEventEngine(Context context, AssetsManager manager) {
		MainThreadExecutor.getInstance().checkThread();
		this.handler = new Handler(Looper.getMainLooper());
		this.pendingInputs = new HashMap();
		this.pendingResults = new HashMap();
		this.logger = ErrorReporter.getInstance().forOwner(this);
		this.logger.debug("create");

		this.context = context;
		this.assetsManager = manager;
		if (this.assetsManager == null) {
			this.logger.warn("No assetsManager were provided, should have never happen");
		}
		else {
			this.assetsManager.addListener("event_handler_js", this);
			// An asset already present at construction is loaded at once instead of waiting for an
			// update callback.
			if (this.assetsManager.exists("event_handler_js")) {
				onAssetUpdated("event_handler_js");
			}
		}
	}

	/**
	 * waits for the JS result of the given callback **/
	private synchronized String awaitResponse(String id, int timeout) {
		// A result that is already stored skips the wait. Otherwise this waits once, for up to two
		// seconds. wait releases the monitor, letting storeResult run and its notifyAll wake this
		// thread. When nothing has arrived, the result is null.
		if (!pendingResults.containsKey(id)) {
			try {
				this.wait(2000);
			} catch (InterruptedException e) {
				this.logger.warn(e.toString());
			}
		}

		String data = (String) this.pendingResults.get(id);
		this.logger.addParam("response size",""+(data != null ? data.length() : 0)+" for callback " + id);
		this.pendingResults.remove(id);
		return data;
	}

	private synchronized void notifyListener(JSONObject calculatedConfiguration, List eventsList) {
		MainThreadExecutor.getInstance().checkThread();
		if (listener != null) {
			listener.onConfigUpdated(calculatedConfiguration, eventsList);
		}
	}

	private JSONObject parseResponse(String response) {
		if (response == null) {
			return null;
		}
		try {
			JSONObject responseJson = new JSONObject(response);
			// A response with an error key is logged and treated as no response: the listener
			// isn't called and null is returned.
			if (responseJson.has("error")) {
				logger.warn("error: " + responseJson.getString("error"));
				responseJson = null;
			}
			if (responseJson != null) {
				JSONObject config = responseJson.optJSONObject("config");
				JSONArray streams = responseJson.optJSONArray("dirty_events");
				List eventsList = new ArrayList();
				if (streams != null) {
					// Each element is kept as its JSON text, so ["a",{"b":1}] becomes a and
					// {"b":1}.
					for (int i = 0; i < streams.length(); i++) {
						eventsList.add(streams.get(i).toString());
					}
				}
				// The listener is told only when config or dirty_events is present. config may be
				// null when only dirty_events came back.
				if (config != null || streams != null) {
					notifyListener(config, eventsList);
				}
			}
			// Example: {"config":{…},"output":{"x":1}} notifies the listener with that config and
			// an empty list, then returns {"x":1}.
			return responseJson != null ? responseJson.optJSONObject("output") : responseJson;
		} catch (JSONException e) {
			this.logger.log(e);
		}
		return null;
	}

		/**
	 * prepares a web view that loads the JS source.**/
	@SuppressLint("SetJavaScriptEnabled") final synchronized void initWebView  () {
		logger.debug("init webview");
		// A new view on each load. activeWebView is left untouched until this page calls onReady.
		loadingWebView = new WebView(context);
		loadingWebView.getSettings().setJavaScriptEnabled(true);
		loadingWebView.getSettings().setDomStorageEnabled(true);

		loadingWebView.setWebChromeClient(new JsConsoleClient(this));
		// Exposes JsInterface to the page as the global Android. Script can reach only its
		// @JavascriptInterface methods.
		loadingWebView.addJavascriptInterface(new JsInterface(), "Android");

		// wrap the JS source in a page that reports readiness back through the Android interface
		String brain = new String(jsSource);
		// Android.onReady comes after the script in the same block, so an exception in the
		// script's top-level code stops the block and this view is never promoted.
		String content = "" +
				"<html>" +
				"<head>" +
				"<script>" +
				"function ready() {   console.log(\"ready at 2 (of 2)\");};\n"+
				brain + "; Android.onReady();" +
				"</script>" +
				"</head>" +
				"</html>";

		loadingWebView.loadDataWithBaseURL("", content, "text/html", "UTF-8", "");
	}


	final synchronized void storeResult(String id, String result) {
		// Runs from onResult on the bridge thread.
		pendingResults.put(id, result);
		// Scheduled four seconds out, which is later than the two-second wait in awaitResponse.
		handler.postDelayed(new  ResultCleanupTask(this, id), 4000);
		notifyAll();
	}

	private JSONObject fetchState() {
		MainThreadExecutor.getInstance().checkThread();
		logger.debug("onStateChange");
		if (configSource == null) {
			logger.debug("config not provided");
			return null;
		}

		if (configSource.getMergedJson() == null) {
			logger.debug("merged config not provided");
			return null;
		}

		// prepare js arguments
		String json = configSource.getMergedJson();
		String clientInfo = clientInfoJson;
		StringBuilder inputBuilder = new StringBuilder();
		inputBuilder.append(statePayloadTemplate[0]);
		inputBuilder.append(json);
		// Client info is added only when longer than 5 characters, so "" and "{}" are skipped. Its
		// outer braces are stripped so its fields join the outer object: {"osName":"Android"} adds
		// ,"osName":"Android" after the config.
		if (clientInfo.length() > 5) {
			inputBuilder.append(',');
			inputBuilder.append(clientInfo.substring(1, clientInfo.length() - 1));
		}
		inputBuilder.append(statePayloadTemplate[1]);
		String inputStr = inputBuilder.toString();
		// A fresh UUID per call keys both maps, so concurrent requests never share entries.
		String callbackId = UUID.randomUUID().toString();
		logger.addParam("callbackId", callbackId);
		logger.addParam("inputStr", inputStr);
		// The input is stored before the task is posted, so getInputParams can return it when the
		// page asks.
		try {
			// send args
			pendingInputs.put(callbackId, inputStr);
			// webkit calls must be performed in UI thread.
			handler.post(new StateEvalTask(this, callbackId));

			// get result
			String result = awaitResponse(callbackId, 2000);
			return parseResponse(result);
		} finally {
			// Clears this id from both maps under the lock, whichever way the try block exits.
			synchronized (this) {
				pendingInputs.remove(callbackId);
				pendingResults.remove(callbackId);
			}
		}
	}

	public final JSONObject calculateCurrentFlow(String name, String streamStr) {
		MainThreadExecutor.getInstance().checkThread();
		logger.debug("calculateCurrentFlow " + name + " " + streamStr);
		if (configSource == null) {
			logger.debug("config not provided");
			return null;
		}

		if (configSource.getMergedJson() == null) {
			logger.debug("merged config not provided");
			return null;
		}

		// prepare js arguments
		String json = configSource.getMergedJson();
		String clientInfo = clientInfoJson;
		StringBuilder inputBuilder = new StringBuilder();
		inputBuilder.append(flowTemplate[0]);
		inputBuilder.append(json);
		inputBuilder.append(flowTemplate[1]);
		inputBuilder.append("\"");
		// Only the name is escaped. json and streamStr go in unchanged and must already be valid
		// JSON text for the payload to parse.
		inputBuilder.append(JsonEditor.escape(name));
		inputBuilder.append("\"");
		inputBuilder.append(flowTemplate[2]);
		inputBuilder.append(streamStr);
		inputBuilder.append(flowTemplate[3]);
		if (clientInfo.length() > 5) {
			inputBuilder.append(',');
			inputBuilder.append(clientInfo.substring(1, clientInfo.length() - 1));
		}
		inputBuilder.append(flowTemplate[4]);
		String inputStr = inputBuilder.toString();
		String callbackId = UUID.randomUUID().toString();
		logger.addParam("callbackId", callbackId);
		logger.addParam("inputStr", inputStr);
		try {
			// send args
			pendingInputs.put(callbackId, inputStr);
			// webkit calls must be performed in UI thread.
			handler.post(new FlowEvalTask(this,callbackId));

			// get result
			String result = awaitResponse(callbackId, 2000);
			return parseResponse(result);
		} finally {
			synchronized (this) {
				pendingInputs.remove(callbackId);
				pendingResults.remove(callbackId);
			}
		}
	}

	/**
	 * Synchronized like setListener, so the listener field is read under the same lock it is
	 * written under.
	 */
	protected final synchronized void notifyListenerReady() {
		MainThreadExecutor.getInstance().checkThread();
		if (listener != null) {
			listener.onEngineReady();
		}
	}

	public final synchronized void setListener(ConfigListener listener) {
		this.listener = listener;
	}

	public final void updateSession(ConfigSource source, ClientSession newSession) {
		MainThreadExecutor.getInstance().checkThread();
		// The config source is replaced on every call. The script is asked for state only on the
		// first call or when the session differs from the stored snapshot.
		configSource = source.withDefaults();
		if (session == null || !session.equals(newSession)) {
			session = newSession.snapshot();
			// The return value is unused here. The effect that matters is the listener
			// notification inside parseResponse.
			fetchState();
		}
	}

	public final void setDeviceInfo(DeviceInfo deviceInfo) {
		MainThreadExecutor.getInstance().checkThread();
		JSONObject clientInfo = new JSONObject();
		// If put throws, the exception is logged and whatever fields were added before it are
		// still stored.
		try {
			clientInfo.put("osName", deviceInfo.getOsName());
			clientInfo.put("sdkVersion", deviceInfo.getSdkVersion());
			clientInfo.put("osVersion", deviceInfo.getOsVersion());
		} catch (JSONException e) {
			logger.log(e);
		}
		clientInfoJson = clientInfo.toString();
	}

	@Override
	public final void onAssetUpdated(String name) {
		// Any asset name triggers the same reload, handed to the main-thread executor.
		MainThreadExecutor.getInstance().post(new AssetUpdateTask(this));
	}

	/**
	 * Bridge object that the page sees as Android. The web view calls its methods on a thread of
	 * its own, not the main thread.
	 */
	final class JsInterface {
		private JsInterface() {
		}

		@JavascriptInterface
		public final String getInputParams(String callbackId) {
			synchronized (JsEventEngine.this) {
				// Returns null once the request's finally block has removed the id.
				return (String) pendingInputs.get(callbackId);
			}
		}

		@JavascriptInterface
		public final void onResult(String callbackId, String result) {
			logger.addParam("onResult callbackId", callbackId);
			logger.addParam("result", result);
			storeResult(callbackId, result);
		}

		@JavascriptInterface
		public final void onReady() {
			synchronized (JsEventEngine.this) {
				JsEventEngine.this.logger.debug("ready at 1 (of 2)");
				// The previous active view is let go before the loading view takes its place, so
				// only one view answers requests. This runs on the bridge thread, so the view is
				// detached and destroyed on the main thread, before the ready tasks below.
				if (JsEventEngine.this.activeWebView != null) {
					final WebView previousWebView = JsEventEngine.this.activeWebView;
					JsEventEngine.this.handler.post(new Runnable() {
						@Override
						public void run() {
							previousWebView.removeJavascriptInterface("Android");
							previousWebView.destroy();
						}
					});
					JsEventEngine.this.activeWebView = null;
				}

				JsEventEngine.this.activeWebView = loadingWebView;
				MainThreadExecutor.getInstance().post(new ReadyNotifyTask(this));
				JsEventEngine.this.handler.post(new WebViewReadyTask(this));
			}

		}
	}

}
