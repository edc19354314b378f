/*
 * Loads a VAST ad and gets its video ready to play, using one instance for the whole process.
 * getVideoFromUrl downloads the VAST text on a worker thread and passes it to loadVideoWithData.
 * That method parses the text on a second worker thread, keeps the model, caches the media file
 * and prepares the shared MediaPlayer from PlayerHolder on it. Readiness and failures go to the
 * static Listener on the UI thread of the context Activity, to the optional Callback on ready, and
 * to the Sdk error listener through a main-looper Handler. Call setContext with an Activity before
 * any load.
 */
package com.weltaren.sourcekit.vast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.weltaren.Callback;
import com.weltaren.ErrorCode;
import com.weltaren.Sdk;
import com.weltaren.VideoCache;
import com.weltaren.model.DownloadListener;
import com.weltaren.sourcekit.image.AdContext;
import com.weltaren.sourcekit.vast.parser.VastParser;
import com.weltaren.sourcekit.vast.activity.VastVideoActivity;
import com.weltaren.sourcekit.vast.model.VastModel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

public class VastPlayer {

	/**
	 * Only onReady and onError are fired from this class, and both run on the context Activity's
	 * UI thread.
	 */
	public interface Listener {
		void onReady();

		void onError(int error);
		
		void onStart();
		
		void onClose();
		
		void onComplete();
	}

	private static VastPlayer instance;

	/**
	 * Cleared at the start of every load and set only after a parse returns 0, so playFullScreen
	 * does nothing while a load is in progress or has failed.
	 */
	private VastModel vastModel;

	/**
	 * Must be an Activity, because sendError and sendReadyCached cast it to one; it also supplies
	 * the files directory for the cached video.
	 */
	private Context context;

	/**
	 * Static, so setListener on the single instance replaces the listener for every caller.
	 */
	public static Listener listener;

	/**
	 * Set to true when getVideoFromUrl starts and back to false once ready or an error is
	 * reported.
	 */
	private boolean loading;

	/**
	 * Bound to the main looper so that Sdk error-listener calls made from worker threads run on
	 * the main thread.
	 */
	private Handler handler;

	private VastPlayer() {
		setLoading(false);
		handler = new Handler(Looper.getMainLooper());
	}

	public static VastPlayer getInstance() {
		if (instance == null) {
			instance = new VastPlayer();
		}
		return instance;
	}

	/**
	 * The error code is passed through unchanged: 8 for a missing resource, 2 for other fetch or
	 * caching failures, or the parser's own nonzero code.
	 */
	private void sendError(final int error) {
		if (Sdk.debug) {
			Log.d("VASTPlayer", "sendError");
		}
		setLoading(false);
		if (VastPlayer.listener != null) {
			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					VastPlayer.listener.onError(error);
				}
			});
		}
	}

	private void setLoading(boolean loading) {
		this.loading = loading;
	}

	/**
	 * Reached only from onPrepared, that is, after the video file has been cached and the player
	 * has finished preparing.
	 */
	private void sendReadyCached() {
		if (Sdk.debug) {
			Log.d("VASTPlayer", "sendReadyCached");
		}
		setLoading(false);
		if (listener != null) {
			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					listener.onReady();
				}
			});
		}
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setListener(Listener listener) {
		VastPlayer.listener = listener;
	}

	public void getVideoFromUrl(final String url, final Callback callback) {
		if (Sdk.debug) {
			Log.d("VASTPlayer", "getVideoFromUrl " + url);
		}
		vastModel = null;
		setLoading(true);

		new Thread(new Runnable() {
			@Override
			public void run() {
				BufferedReader rd = null;
				StringBuffer response;
				try {
					// For HTTP URLs, a 404 response surfaces here as FileNotFoundException, which
					// the first catch turns into error 8.
					InputStream inputStream = new URL(url).openConnection().getInputStream();
					InputStreamReader isr = new InputStreamReader(inputStream);
					rd = new BufferedReader(isr);
					String line = "";
					response = new StringBuffer();
					while ((line = rd.readLine()) != null) {
						response.append(line);
						// Every line, the last included, gets the platform line separator
						// appended, so "a" then "b" becomes "a\nb\n" on Android.
						response.append(System.getProperty("line.separator"));
					}
				} catch (FileNotFoundException e) {
					if (Sdk.getErrorListener() != null) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								Sdk.getErrorListener().onError(ErrorCode.CLIENT_ERROR_FAILED_CACHING_AD);
							}
						});
					}
					sendError(8);
					if (Sdk.debug) {
						Log.e("VASTPlayer", "Video Server returned 404.");
					}
					return;
				} catch (Exception e) {
					if (Sdk.getErrorListener() != null) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								Sdk.getErrorListener().onError(ErrorCode.CLIENT_ERROR_FAILED_CACHING_AD);
							}
						});
					}
					sendError(2);
					if (Sdk.debug) {
						Log.e("VASTPlayer", e.getMessage(), e);
					}
					return;
				} finally {
					if (rd != null) {
						try {
							rd.close();
						} catch (IOException e) {
							if (Sdk.getErrorListener() != null) {
								handler.post(new Runnable() {

									@Override
									public void run() {
										Sdk.getErrorListener().onError(ErrorCode.CLIENT_ERROR_FAILED_CACHING_AD);
									}
								});
							}
							if (Sdk.debug) {
								Log.e("VASTPlayer", e.getMessage());
							}
						}
					}
				}
				// The data is handed on only after the reader has been closed
				loadVideoWithData(response.toString(), callback);
			}
		}).start();
	}

	/**
	 * The model travels as an Intent extra, so it must fit a putExtra overload; the activity is
	 * started from the stored context.
	 */
	public void playFullScreen() {
		if (Sdk.debug) {
			Log.d("VASTPlayer", "playFullScreen");
		}
		if (vastModel != null) {
			Intent vastIntent = new Intent(context, VastVideoActivity.class);

			vastIntent.putExtra("com.nexage.android.vast.player.vastModel", vastModel);

			context.startActivity(vastIntent);
		} else {
			if (Sdk.debug) {
				Log.w("VASTPlayer", "vastModel is null; nothing to play");
			}
		}
	}

	public void loadVideoWithData(final String data, final Callback callback) {
		if (Sdk.debug) {
			Log.v("VASTPlayer", "loadVideoWithData\n" + data);
		}
		vastModel = null;

		new Thread(new Runnable() {
			@Override
			public void run() {
				AdContext adContext = new AdContext(context);
				VastParser vastParser = new VastParser(adContext);
				// A return of 0 means success; any other value is passed to sendError unchanged in
				// the else branch.
				int parsingError = vastParser.parse(data);
				if (parsingError == 0) {
					vastModel = vastParser.getVastModel();
					final String videoUrl = vastModel.getMediaUrl();
					// The player is shared across loads, so it is stopped if it is playing and
					// reset to idle before new listeners and a new data source are set.
					final MediaPlayer player = PlayerHolder.getInstance().getPlayer();
					try {
						// isPlaying and stop can throw IllegalStateException when the player is in
						// its error state, so that case is swallowed.
						if(player.isPlaying()) {
							player.stop();
						}
					} catch (IllegalStateException e) {
						// Already stopped
					}
					player.reset();
					player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

						@Override
						public void onPrepared(MediaPlayer mp) {
							sendReadyCached();
							if (callback != null) {
								callback.onReady();
							}
						}
					});

					player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
						@Override
						public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
						}
					});
					player.setOnInfoListener(new MediaPlayer.OnInfoListener() {

						@Override
						public boolean onInfo(MediaPlayer mp, int what, int extra) {
							if (Sdk.debug) {
								Log.d("VASTPlayer", "onInfo | what = " + what + ", extra = " + extra);
							}
							return false;
						}
					});
					try {
						// The same fileName is used to find the download under
						// filesDir/tmpVideoResources once onDownloadComplete fires.
						final String fileName = VideoCache.getFileName(videoUrl);
						VideoCache.cacheVideo(context, videoUrl, fileName, new DownloadListener() {

							@Override
							public void onDownloadComplete() {
								FileInputStream fileInputStream = null;
								String cacheDirectoryPath = context.getFilesDir().getAbsolutePath() + File.separator + "tmpVideoResources";
								File cachedFile = new File(cacheDirectoryPath, fileName);
								try {
									fileInputStream = new FileInputStream(cachedFile);
									FileDescriptor fileDescriptor = fileInputStream.getFD();
									// The player takes the descriptor when setDataSource returns,
									// so the finally block can close the stream while preparation
									// still runs.
									player.setDataSource(fileDescriptor);
									// This returns at once; readiness arrives later through the
									// OnPreparedListener set above.
									player.prepareAsync();
								} catch (Exception e) {
									if (Sdk.getErrorListener() != null) {
										handler.post(new Runnable() {

											@Override
											public void run() {
												Sdk.getErrorListener().onError(ErrorCode.CLIENT_ERROR_FAILED_CACHING_AD);
											}
										});
									}
									sendError(2);
									if (Sdk.debug) {
										e.printStackTrace();
									}
								} finally {
									// Closed on success and on failure alike.
									if (fileInputStream != null) {
										try {
											fileInputStream.close();
										} catch (IOException e) {
											// Nothing is left to release.
										}
									}
								}

							}
						});
					} catch (Exception e) {
						// Catches only exceptions thrown directly by getFileName or cacheVideo;
						// failures inside onDownloadComplete are handled in its own catch.
						if (Sdk.getErrorListener() != null) {
							handler.post(new Runnable() {

								@Override
								public void run() {
									Sdk.getErrorListener().onError(ErrorCode.CLIENT_ERROR_FAILED_CACHING_AD);
								}
							});
						}
						sendError(2);
						if (Sdk.debug) {
							e.printStackTrace();
						}
					}
				} else {
					if (Sdk.getErrorListener() != null) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								Sdk.getErrorListener().onError(ErrorCode.CLIENT_ERROR_FAILED_CACHING_AD);
							}
						});
					}
					sendError(parsingError);
				}
			}
		}).start();
	}
}
