/*
 * Runs the publisher side of the SDK on Android and ties app lifecycle calls to a PublisherWorker
 * that does the network and storage work. start() sets up the worker and, if no advertising ID is
 * stored, fetches one; every outcome of that fetch continues into startInternal. startInternal
 * then loads saved state, and if none exists it forces a configuration fetch. Each new
 * configuration is written through setSettings, pushed into the shared AppOffersModelImpl, and
 * followed by a restart of RewardingService. Offer, claim and reset calls must run on the main
 * thread while enabled, and report errors to the caller's feedback.
 */
package com.cybeto.sdk.publisher;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.Pair;
import android.view.Window;
import android.widget.ProgressBar;

import com.cybeto.sdk.common.AbstractBee7;
import com.cybeto.sdk.common.NotEnabledException;
import com.cybeto.sdk.common.OnReportingIdChangeListener;
import com.cybeto.sdk.common.Reward;
import com.cybeto.sdk.common.RewardCollection;
import com.cybeto.sdk.common.RewardMode;
import com.cybeto.sdk.common.task.TaskFeedback;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.Preconditions;
import com.cybeto.sdk.common.util.Utils;
import com.cybeto.sdk.publisher.PublisherConfiguration.Advertiser;
import com.cybeto.sdk.publisher.PublisherConfiguration.NotificationAssets;
import com.cybeto.sdk.publisher.appoffer.AppOffer;
import com.cybeto.sdk.publisher.appoffer.AppOfferImpl;
import com.cybeto.sdk.publisher.appoffer.AppOfferWithResult;
import com.cybeto.sdk.publisher.appoffer.AppOffersModel;
import com.cybeto.sdk.publisher.appoffer.AppOffersModelEvent;
import com.cybeto.sdk.publisher.appoffer.AppOffersModelImpl;
import com.cybeto.sdk.service.NotificationHelper;
import com.cybeto.sdk.service.RewardingService;
import com.cybeto.sdk.service.ServiceConfig;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Callers are expected to call start first, then pause and resume as the app moves between
 * background and foreground, and stop at the end. Most other calls depend on the worker and
 * settings that start creates.
 */
public final class DefaultPublisher extends AbstractBee7<PublisherConfiguration, PublisherWorker> implements Publisher,
		PackageAddedListener {

	/**
	 * Set by the constructor, so it holds the most recently constructed publisher and stays null
	 * until one exists.
	 */
	private static DefaultPublisher instance;

	/**
	 * Kept in one instance for the object's life: getAppOffersModel returns this same object, and
	 * each configuration load or fetch updates it and fires its events.
	 */
	private final AppOffersModelImpl appOffersModel = new AppOffersModelImpl();
	/**
	 * Set only by disableProgressIndicator and never cleared. It suppresses the spinner in
	 * startAppOfferInternal but not in clearDeviceState.
	 */
	private boolean progressIndicatorDisabled;
	private Dialog progressDialog;
	/**
	 * Becomes true after the disabled configuration intent is sent, so that intent goes out at
	 * most once in this object's life.
	 */
	private boolean rewardingServiceStarted = false;
	/**
	 * Defaults to true until startInternal or resume queries the system. The value is passed to
	 * claimAllRewards.
	 */
	private boolean rewardingServiceRunning = true;
	/**
	 * Created and registered in startInternal, and unregistered in stop.
	 */
	private AppInfoReceiver appInfoReceiver = null;
	/**
	 * Reset on start and on each resume. pause reports the span from this time to the pause as one
	 * app session.
	 */
	private long lastActiveTime = 0L;
	private OnReportingIdChangeListener reportingIdChangeListener;

	public DefaultPublisher() {
		instance = this;
	}

	public static DefaultPublisher getInstance() {
		return instance;
	}

	@Override
	public void start(final TaskFeedback<Boolean> feedback) throws IllegalArgumentException {
		Utils.ensureMainThread();
		ensureNotStarted();

		// The dev backend switches global logging to DEBUG for the rest of the process.
		if (Utils.isDevBackendEnabled(getContext())) {
			Logger.setLevel(Logger.Level.DEBUG);
		}

		lastActiveTime = System.currentTimeMillis();

		setState(State.INIT);
		if (feedback != null) {
			feedback.onStart();
		}

		advertisingIdProvider = new PublisherWorker();
		advertisingIdProvider.setContext(getContext());
		advertisingIdProvider.setApiKey(getApiKey());
		advertisingIdProvider.setProxyEnabled(isProxyEnabled());
		advertisingIdProvider.init();

		// If no ID is stored yet, it is fetched asynchronously with the flag true. If one is
		// stored, it is copied to the worker and startup continues at once.
		if (!Utils.hasText(getAdvertisingId())) {
			fetchAdvertisingId(true, new TaskFeedback<Boolean>() {
				@Override
				public void onStart() {
				}

				@Override
				public void onCancel() {
					Logger.warn(tag, "No advertising ID");
					startInternal(feedback);
				}

				@Override
				public void onResults(final Boolean value) {
				}

				@Override
				public void onFinish(final Boolean value) {
					// A true value means the fetch produced an ID, so the ID and opt-out flag read
					// back from the base class are copied into the worker.
					if (value) {
						advertisingIdProvider.setAdvertisingId(getAdvertisingId());
						advertisingIdProvider.setAdvertisingOptOut(getAdvertisingOptOut());
					} else {
						Logger.warn(tag, "Empty advertising ID");
					}
					startInternal(feedback);
				}

				@Override
				public void onError(final Exception e) {
					Logger.warn(tag, "No advertising ID, error {0}", e);
					startInternal(feedback);
				}
			});
		} else {
			advertisingIdProvider.setAdvertisingId(getAdvertisingId());
			advertisingIdProvider.setAdvertisingOptOut(getAdvertisingOptOut());
			startInternal(feedback);
		}
	}

	/**
	 * Moves state to START and starts the base class, then starts the worker and registers the
	 * package receiver. After that it asks the worker for saved state. A null result or an error
	 * moves state to START_PENDING and forces a fetch that carries the caller's feedback. A stored
	 * result moves state to STARTED and applies the saved configuration at once. A cancel moves
	 * state to START_FAILED.
	 */
	private void startInternal(final TaskFeedback<Boolean> feedback) throws IllegalArgumentException {
		setState(State.START);
		super.start(feedback);

		appOffersModel.setContext(getContext());
		advertisingIdProvider.setTestVendorId(getTestVendorId());
		advertisingIdProvider.setPlatform(getPlatform());
		advertisingIdProvider.start();

		// Stored so that claimReward can pass to the worker whether the service is already
		// running.
		rewardingServiceRunning = isRewardingServiceRunning();
		appInfoReceiver = new AppInfoReceiver(this);
		try {
			// Package-added broadcasts carry a package: data URI, so the filter needs this scheme
			// or it would not match them.
			final IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
			filter.addDataScheme("package");
			getContext().registerReceiver(appInfoReceiver, filter);
		} catch (Exception e) {
			Logger.error(tag, e, "Failed to register app info receiver");
		}

		advertisingIdProvider.loadState(new TaskFeedback<Pair<PublisherConfiguration, Set<String>>>() {
			@Override
			public void onStart() {
			}

			@Override
			public void onCancel() {
				setState(State.START_FAILED);
				if (feedback != null) {
					feedback.onCancel();
				}
			}

			@Override
			public void onResults(Pair<PublisherConfiguration, Set<String>> result) {
			}

			@Override
			public void onFinish(final Pair<PublisherConfiguration, Set<String>> result) {
				// Without saved state there is nothing to show, so the caller's feedback waits for
				// the forced fetch to end.
				if (result == null) {
					setState(State.START_PENDING);
					checkAndFetchConfig(true, feedback);
				} else {
					setState(State.STARTED);
					setSettings(result.first);
					// A true result from updateEnabled leads to notifyEnableChange, which is
					// called only after the caller's feedback has been told.
					boolean enableEvent = updateEnabled(getSettings().isEnabled());
					// The saved set of IDs goes into the model along with the configuration. The
					// resulting event is fired only after feedback.onFinish.
					AppOffersModelEvent event = appOffersModel.updateConfiguration(getSettings(), result.second);
					advertisingIdProvider.reportSessionResume();
					if (feedback != null) {
						feedback.onFinish(isEnabled());
					}
					if (enableEvent) {
						notifyEnableChange();
					}
					appOffersModel.fireAppOffersModelEvent(event);
					// Non-forced path: checkAdvertisers may still trigger a forced fetch if
					// advertisers changed or isTimeToRefresh says so.
					checkAndFetchConfig(false, null);

					advertisingIdProvider.onConfigurationAvailable();
					advertisingIdProvider.applySettings(getSettings());

					startRewardingService();
				}
			}

			@Override
			public void onError(Exception e) {
				setState(State.START_PENDING);
				checkAndFetchConfig(true, feedback);
			}
		});

		// Runs right after loadState is issued. If settings are still null at that moment, it
		// returns without effect.
		updateLocalRewardingAdvertisers();
	}

	@Override
	public void pause() {
		super.pause();
		if (advertisingIdProvider != null && isEnabled()) {
			advertisingIdProvider.reportAppSession(lastActiveTime, System.currentTimeMillis());
		}
	}

	@Override
	public void stop() {
		super.stop();

		if (advertisingIdProvider == null) {
			Logger.debug(tag, "No worker");
			return;
		}

		try {
			if (appInfoReceiver != null) {
				getContext().unregisterReceiver(appInfoReceiver);
			}
		} catch (Exception e) {
			Logger.debug(tag, "Failed to unregister app info receiver", e);
		}
		advertisingIdProvider.stop();
	}

	@Override
	public void resume() {
		super.resume();

		lastActiveTime = System.currentTimeMillis();
		if (getSettings() == null) {
			Logger.debug(tag, "No configuration");
			switch (getState()) {
			case NONE:
				Logger.debug(tag, "Not legal state NONE on resume");
				break;
			case INIT:
				Logger.debug(tag, "INIT state in resume");
				break;
			case INIT_FAILED:
				Logger.debug(tag, "INIT_FAILED state in resume");
				break;
			case START:
				Logger.debug(tag, "START state in resume");
				break;
			case START_FAILED:
				Logger.debug(tag, "START_FAILED state in resume");
				// checkAndFetchConfig calls this feedback's onStart before its own state checks,
				// so the START_PENDING set here is already in place when the outcome arrives.
				checkAndFetchConfig(true, new TaskFeedback<Boolean>() {
					@Override
					public void onStart() {
						setState(State.START_PENDING);
					}

					@Override
					public void onCancel() {
						Logger.warn(tag, "No configuration available");
					}

					@Override
					public void onResults(final Boolean value) {
					}

					@Override
					public void onFinish(final Boolean value) {
						Logger.debug(tag, "Fetched configuration after resume");
					}

					@Override
					public void onError(Exception e) {
						Logger.warn(tag, e, "Failed to get configuration");
					}
				});
				break;
			case START_PENDING:
				Logger.debug(tag, "START_PENDING state in resume");
				break;
			case STARTED:
				Logger.error(tag, "Not legal state STARTED on resume without configuration");
				break;
			}
			return;
		}

		advertisingIdProvider.reportSessionResume();
		rewardingServiceRunning = isRewardingServiceRunning();
		checkAndFetchConfig(false, null);
		updateLocalRewardingAdvertisers();
		advertisingIdProvider.applySettings(getSettings());
		advertisingIdProvider.onConfigurationAvailable();
	}

	@Override
	public void setOnReportingIdChangeListener(final OnReportingIdChangeListener listener) {
		this.reportingIdChangeListener = listener;
	}

	/**
	 * With force false, nothing is fetched here; checkAdvertisers decides from isTimeToRefresh and
	 * the worker's advertiser check. With force true, the worker fetches settings, passing the
	 * current settings, which may be null on first start. Every callback is relayed to the
	 * optional feedback.
	 */
	private void checkAndFetchConfig(boolean force, final TaskFeedback<Boolean> feedback) {
		Logger.debug(tag, "checkAndFetchNewConfig(force={0}", force);

		if (!force) {
			checkAdvertisers(isTimeToRefresh());
		} else {
			advertisingIdProvider.fetchSettings(getSettings(), new TaskFeedback<PublisherConfiguration>() {
				@Override
				public void onStart() {
					if (feedback != null) {
						feedback.onStart();
					}
				}

				@Override
				public void onCancel() {
					if (feedback != null) {
						feedback.onCancel();
					}

					// State moves only out of START_PENDING. A failed refresh in STARTED keeps the
					// configuration that is already in use.
					if (getState() == State.START_PENDING) {
						setState(State.START_FAILED);
					}
				}

				@Override
				public void onResults(final PublisherConfiguration value) {
				}

				@Override
				public void onFinish(final PublisherConfiguration value) {
					if (getState() == State.START_PENDING) {
						setState(State.STARTED);
					}
					setSettings(value);
					boolean enableEvent = updateEnabled(getSettings().isEnabled());
					// Passing null for the ID set means a fetched configuration never carries the
					// saved set that loadState gives.
					final AppOffersModelEvent event = appOffersModel.updateConfiguration(getSettings(), null);
					if (feedback != null) {
						feedback.onFinish(isEnabled());
					}
					if (enableEvent) {
						notifyEnableChange();
					}
					appOffersModel.fireAppOffersModelEvent(event);

					startRewardingService();
					advertisingIdProvider.onSettingsFetched(getSettings());
					// The listener fires only when a listener is set, the fetched settings flag
					// the reporting ID as changed, and the timestamp is positive. For example, a
					// timestamp of 0 suppresses the call even when the flag is set.
					if (reportingIdChangeListener != null && getSettings().isReportingIdChanged() && getSettings().getReportingIdTs() > 0) {
						reportingIdChangeListener.onReportingIdChange(getSettings().getReportingId(), getSettings().getReportingIdTs());
					}
				}

				@Override
				public void onError(Exception e) {
					if (getState() == State.START_PENDING) {
						setState(State.START_FAILED);
					}
					if (feedback != null) {
						feedback.onError(e);
					}
				}
			});
		}
	}

	/**
	 * The force argument is the refresh-due flag. In the worker result, first signals that the
	 * model should take the returned ID set. Example: first false and force true skips the model
	 * update but still fetches. Both false do nothing. Cancels and errors are ignored.
	 */
	private void checkAdvertisers(boolean force) {
		Logger.debug(tag, "checkAdvertisers()");

		if (getSettings() == null) {
			Logger.debug(tag, "No configuration");
			return;
		}

		advertisingIdProvider.checkAdvertisers(getSettings(), new TaskFeedback<Pair<Boolean, Set<String>>>() {
			@Override
			public void onStart() {
			}

			@Override
			public void onCancel() {
			}

			@Override
			public void onResults(Pair<Boolean, Set<String>> value) {
			}

			@Override
			public void onFinish(final Pair<Boolean, Set<String>> value) {
				if (value.first || force) {
					if (value.first) {
						AppOffersModelEvent event = appOffersModel.updateConfiguration(getSettings(), value.second);
						appOffersModel.fireAppOffersModelEvent(event);
					}

					checkAndFetchConfig(true, null);
				}
			}

			@Override
			public void onError(Exception e) {
			}
		});
	}

	@Override
	public AppOffersModel getAppOffersModel() {
		return appOffersModel;
	}

	/**
	 * Builds an Advertiser from the JSON and looks for a known one with the same application ID,
	 * first among installed and then among regular advertisers. An unknown one is added to the
	 * regular list when its priority is 0 or more, and to the installed list otherwise. State is
	 * then saved, and after the offer is started a forced fetch runs. Any exception, including one
	 * from null settings, is only logged.
	 */
	public void startHtmlAppOffer(final JSONObject appOfferJson) {
		try {
			final Advertiser advertiser = new Advertiser(appOfferJson, false);
			Advertiser currentAdvertiser = null;
			for (Advertiser adv : getSettings().getInstalledAdvertisers()) {
				if (adv.getApplicationId().equals(advertiser.getApplicationId())) {
					currentAdvertiser = adv;
					break;
				}
			}
			if (currentAdvertiser == null) {
				for (Advertiser adv : getSettings().getAdvertisers()) {
					if (adv.getApplicationId().equals(advertiser.getApplicationId())) {
						currentAdvertiser = adv;
						break;
					}
				}
			}

			if (currentAdvertiser == null) {
				if (advertiser.getPriority() >= 0) {
					getSettings().addAdvertiser(advertiser, appOfferJson);
				} else {
					getSettings().addInstalledAdvertiser(advertiser, appOfferJson);
				}

				advertisingIdProvider.saveState(getSettings());
			}

			advertisingIdProvider.startHtmlAppOffer(advertiser, getSettings(), new TaskFeedback<Boolean>() {
				@Override
				public void onStart() {
				}

				@Override
				public void onCancel() {
				}

				@Override
				public void onResults(final Boolean value) {
				}

				@Override
				public void onFinish(Boolean value) {
					AppOffersModelEvent event = null;
					// Only a true result moves the offer to pending install. A null event means
					// the model saw no change, so neither an event nor a service restart follows.
					if (value) {
						event = appOffersModel.changeAppOfferToPendingInstall(advertiser.getApplicationId());
					}
					if (event != null) {
						appOffersModel.fireAppOffersModelEvent(event);
						startRewardingService();
					}
				}

				@Override
				public void onError(Exception e) {
				}
			});

			if (currentAdvertiser == null) {
				checkAndFetchConfig(true, null);
			}

		} catch (Exception e) {
			Logger.error(tag, e, "Failed to start app offer from HTML GW");
		}
	}

	@Override
	public void cancelAppOffer() {
		advertisingIdProvider.cancelServerAppOffer();
	}

	@Override
	public void startAppOffer(AppOffer appOffer, TaskFeedback<Void> feedback) throws NotEnabledException {
		// A null offer still gets onStart followed by onCancel, so the caller sees a finished
		// sequence rather than silence.
		if (appOffer == null) {
			if (feedback != null) {
				feedback.onStart();
				feedback.onCancel();
			}

			Logger.error(tag, "Missing appOffer");
			return;
		}

		startAppOffer(appOffer, null, feedback);
	}

	@Override
	public void startAppOffer(String appOfferId, TaskFeedback<Void> feedback) throws NotEnabledException {
		startAppOfferInternal(appOfferId, null, null, feedback);
	}

	/**
	 * Written only by the overload that takes a timestamp and never reset. Calls through the other
	 * overloads send whatever value was stored last, which is 0 until one has been set.
	 */
	long appOfferTimestamp;

	@Override
	public void startAppOffer(AppOffer appOffer, AppOfferWithResult appOfferWithResult, TaskFeedback<Void> feedback, long appOfferTimestamp)
			throws NotEnabledException {
		this.appOfferTimestamp = appOfferTimestamp;
		if (appOffer == null) {
			if (feedback != null) {
				feedback.onStart();
				feedback.onCancel();
			}

			Logger.error(tag, "Missing appOffer");
			return;
		}
		startAppOffer(appOffer, appOfferWithResult, feedback);
	}

	/**
	 * Starts at -1 so the first click is never treated as too close.
	 */
	long lastClickTime = -1;

	@Override
	public void startAppOffer(AppOffer appOffer, AppOfferWithResult appOfferWithResult, TaskFeedback<Void> feedback) throws NotEnabledException {
		if (appOffer == null) {
			if (feedback != null) {
				feedback.onStart();
				feedback.onCancel();
			}

			Logger.error(tag, "Missing appOffer");
			return;
		}

		startAppOfferInternal(appOffer.getId(), appOffer, appOfferWithResult, feedback);
	}

	/**
	 * Only an AppOfferImpl supplies its advertiser configuration; the ID-only overload passes
	 * null. The click check runs before the thread and enabled checks, and a dropped click tells
	 * the feedback nothing. Example: with lastClickTime 1000, a click at 1400 is dropped because
	 * 1000 > 900, while a click at 1600 goes ahead because 1000 > 1100 is false.
	 */
	protected void startAppOfferInternal(final String appOfferId, final AppOffer appOffer, final AppOfferWithResult appOfferWithResult, final TaskFeedback<Void> feedback)
			throws NotEnabledException {
		final Advertiser advertiserConfig = (appOffer != null && (appOffer instanceof AppOfferImpl)) ? ((AppOfferImpl) appOffer).getConfiguration() : null;
		// Ignore clicks that follow the previous one too closely
		long now = System.currentTimeMillis();
		int clickIntervalMillis = 500;
		if (lastClickTime > now - clickIntervalMillis) {
			Logger.warn(tag, "Preventing clicks within " + clickIntervalMillis + "ms timeframe");
			return;
		}

		// Updated before the thread and enabled checks, so even a click that fails them opens a
		// new 500 ms window.
		lastClickTime = System.currentTimeMillis();

		// The NotEnabledException from ensureEnabled is caught here and given to feedback.onError,
		// not thrown to the caller.
		try {
			Utils.ensureMainThread();
			ensureEnabled();
		} catch (Exception e) {
			Logger.error(tag, e, "Failed to start app offer {0}", appOfferId);
			if (feedback != null) {
				feedback.onError(e);
			}
			return;
		}

		Logger.debug(tag, "startAppOffer({0})", appOfferId);
		// The spinner shows before the worker call, and every outcome except onResults hides it
		// again.
		if (!progressIndicatorDisabled) {
			showProgressDialog();
		}
		advertisingIdProvider.startLocalAppOffer(appOfferId, advertiserConfig, appOfferWithResult, getSettings(), appOfferTimestamp, new TaskFeedback<Boolean>() {
			@Override
			public void onStart() {
				if (feedback != null) {
					feedback.onStart();
				}
			}

			@Override
			public void onCancel() {
				hideProgressDialog();
				if (feedback != null) {
					feedback.onCancel();
				}
			}

			@Override
			public void onResults(final Boolean value) {
			}

			@Override
			public void onFinish(final Boolean value) {
				hideProgressDialog();
				AppOffersModelEvent event = null;
				if (value) {
					event = appOffersModel.changeAppOfferToPendingInstall(appOfferId);
				}
				// The caller's onFinish always receives null, even when the offer did not move to
				// pending install.
				if (feedback != null) {
					feedback.onFinish(null);
				}
				if (event != null) {
					appOffersModel.fireAppOffersModelEvent(event);
					startRewardingService();
				}
			}

			@Override
			public void onError(Exception e) {
				hideProgressDialog();
				if (feedback != null) {
					feedback.onError(e);
				}
			}
		});
	}

	@Override
	public float getExchangeRate() {
		if (getSettings() != null) {
			return getSettings().getExchangeRate();
		}
		return 1f;
	}

	@Override
	public void claimReward(final Uri data, final TaskFeedback<RewardCollection> feedback) throws NotEnabledException {
		try {
			Utils.ensureMainThread();
			ensureEnabled();
		} catch (Exception e) {
			Logger.error(tag, e, "Failed to claim reward");
			if (feedback != null) {
				feedback.onError(e);
			}
			return;
		}

		advertisingIdProvider.claimAllRewards(data, getSettings(), rewardingServiceRunning, new TaskFeedback<RewardCollection>() {
			@Override
			public void onStart() {
				if (feedback != null) {
					feedback.onStart();
				}
			}

			@Override
			public void onCancel() {
				if (feedback != null) {
					feedback.onCancel();
				}
			}

			@Override
			public void onResults(final RewardCollection result) {
				if (feedback != null) {
					feedback.onResults(result);
				}
			}

			@Override
			public void onFinish(final RewardCollection value) {
				if (feedback != null) {
					feedback.onFinish(value);
				}
			}

			@Override
			public void onError(Exception e) {
				if (feedback != null) {
					feedback.onError(e);
				}
			}
		});
	}

	@Override
	public void claimLocalReward(final Uri data, final TaskFeedback<Reward> feedback) throws NotEnabledException {
		try {
			Utils.ensureMainThread();
			ensureEnabled();
		} catch (Exception e) {
			Logger.error(tag, e, "Failed to claim local reward");
			if (feedback != null) {
				feedback.onError(e);
			}
			return;
		}

		Preconditions.notNull(data, "claimData must not be null");
		Logger.debug(tag, "claimLocalReward({0})", data);
		advertisingIdProvider.claimRewardFromUri(data, getSettings(), new TaskFeedback<Reward>() {
			@Override
			public void onStart() {
				if (feedback != null) {
					feedback.onStart();
				}
			}

			@Override
			public void onCancel() {
				if (feedback != null) {
					feedback.onCancel();
				}
			}

			@Override
			public void onResults(final Reward value) {
			}

			@Override
			public void onFinish(final Reward value) {
				if (feedback != null) {
					feedback.onFinish(value);
				}
			}

			@Override
			public void onError(Exception e) {
				if (feedback != null) {
					feedback.onError(e);
				}
			}
		});
	}

	@Override
	public void packageAdded() {
		Logger.debug(tag, "Received notification packageAdded");
		if (isEnabled() && advertisingIdProvider != null && getSettings().isConversionTrackingEnabled()) {
			advertisingIdProvider.trackConversions();
		}
	}

	@Override
	public void clearDeviceState(String bee7VendorKey, String bee7VendorId, final TaskFeedback<String> feedback) {
		try {
			Utils.ensureMainThread();
			ensureEnabled();
		} catch (Exception e) {
			Logger.error(tag, e, "Failed to clear device state");
			if (feedback != null) {
				feedback.onError(e);
			}
			return;
		}

		showProgressDialog();
		advertisingIdProvider.clearDeviceData(bee7VendorKey, bee7VendorId, new TaskFeedback<String>() {
			@Override
			public void onStart() {
				if (feedback != null) {
					feedback.onStart();
				}
			}

			@Override
			public void onCancel() {
				hideProgressDialog();
				if (feedback != null) {
					feedback.onCancel();
				}
			}

			@Override
			public void onResults(final String value) {
				hideProgressDialog();
				if (feedback != null) {
					feedback.onResults(value);
				}
			}

			@Override
			public void onFinish(final String value) {
				hideProgressDialog();
				if (feedback != null) {
					feedback.onFinish(value);
				}
			}

			@Override
			public void onError(Exception e) {
				hideProgressDialog();
				if (feedback != null) {
					feedback.onError(e);
				}
			}
		});
	}

	/**
	 * Used by the offer, claim and reset entry points. Those catch the exception and report it
	 * through feedback.
	 */
	private void ensureEnabled() {
		if (!isEnabled()) {
			throw new NotEnabledException("Publisher must be enabled");
		}
	}

	@Override
	public void setTestVendorId(String testVendorId) {
		super.setTestVendorId(testVendorId);
		if (advertisingIdProvider != null) {
			advertisingIdProvider.setTestVendorId(testVendorId);
		}
	}

	@Override
	public void disableProgressIndicator() {
		progressIndicatorDisabled = true;
	}
	@Override
	public void onVideoPrequalificationWatched(String advertiserId, int watched, long rewardGiven) {
		if (isEnabled()) {
			Logger.debug(tag, "Received app video watched event progress: " + watched + ", rewardGiven: " + rewardGiven);
			advertisingIdProvider.reportImpression(advertiserId, watched, rewardGiven, getSettings());
		}
	}

	@Override
	public void onVideoStartEvent(String advertiserId) {
		if (isEnabled()) {
			Logger.debug(tag, "Received app video start event");
			advertisingIdProvider.reportAppOfferComplete(advertiserId,getSettings());
		}
	}

	@Override
	public void onVideoFailedEvent(String advertiserId, String errorMessage) {
		if (isEnabled()) {
			Logger.debug(tag, "Received app video failed event: "+errorMessage);
			advertisingIdProvider.reportAppOfferRedirect(advertiserId, errorMessage, getSettings());
		}
	}

	@Override
	public void onVideoMuteEvent(String advertiserId, boolean mute) {
		if (isEnabled()) {
			Logger.debug(tag, "Received app video mute event: "+mute);
			advertisingIdProvider.reportAppOfferPending(advertiserId, mute, getSettings());
		}
	}

	@Override
	public void onVideoFullscreenEvent(String advertiserId) {
		if (isEnabled()) {
			Logger.debug(tag, "Received app video fullscreen event");
			advertisingIdProvider.reportAppOfferCancel(advertiserId, getSettings());
		}
	}

	@Override
	public void onVideoReplayEvent(String advertiserId){
		if (isEnabled()) {
			Logger.debug(tag, "Received app video fullscreen event");
			advertisingIdProvider.reportAppOfferRemove(advertiserId, getSettings());
		}
	}

	@Override
	public void onAppOffersImpression(String appOffersConfig) {
		if (isEnabled()) {
			Logger.debug(tag, "Received app offers impression notice: " + appOffersConfig);
			advertisingIdProvider.reportImpressionData(appOffersConfig, getSettings());
		}
	}

	@Override
	public void onAppOffersImpression(List<AppOfferWithResult> impressionDataAsList) {
		if (isEnabled()) {
			if(impressionDataAsList == null){
				return;
			}
			List<AppOfferWithResult> impressionDataSafe = new ArrayList<>(impressionDataAsList);
			Logger.debug(tag, "Received app offers impression notice size: " + impressionDataSafe.size());
			advertisingIdProvider.reportImpressions(impressionDataSafe, getSettings());
		}
	}

	@Override
	public void setAgeGate(boolean hasPassed) {
		Utils.ensureMainThread();
		Logger.info(tag, "Setting age gate: {0}", hasPassed);

		boolean needToStore = true;
		if (getContext().getSharedPreferences(PublisherWorker.AGE_GATE_PREFS, Context.MODE_PRIVATE).contains(PublisherWorker.HAS_PASSED_KEY)) {
			final boolean oldValue = getContext().getSharedPreferences(PublisherWorker.AGE_GATE_PREFS, Context.MODE_PRIVATE).getBoolean(PublisherWorker.HAS_PASSED_KEY, false);
			if (oldValue == hasPassed) {
				needToStore = false;
			}
		}

		if (needToStore) {
			getContext().getSharedPreferences(PublisherWorker.AGE_GATE_PREFS, Context.MODE_PRIVATE).edit().putBoolean(PublisherWorker.HAS_PASSED_KEY, hasPassed).commit();
			if (isEnabled()) {
				checkAndFetchConfig(true, null);
			}
		}
	}

	@Override
	public void setTestVariant(String variantId) {
		Utils.ensureMainThread();
		if (variantId == null) {
			return;
		}
		Logger.info(tag, "Setting test variant: {0}", variantId);

		boolean needToStore = true;
		if (getContext().getSharedPreferences(PublisherWorker.TEST_VAR_PREFS, Context.MODE_PRIVATE).contains(PublisherWorker.VARIANT_ID_KEY)) {
			final String oldValue = getContext().getSharedPreferences(PublisherWorker.TEST_VAR_PREFS, Context.MODE_PRIVATE).getString(PublisherWorker.VARIANT_ID_KEY, "");
			if (variantId.equals(oldValue)) {
				needToStore = false;
			}
		}

		if (needToStore) {
			getContext().getSharedPreferences(PublisherWorker.TEST_VAR_PREFS, Context.MODE_PRIVATE).edit().putString(PublisherWorker.VARIANT_ID_KEY, variantId).commit();
			if (isEnabled()) {
				checkAndFetchConfig(true, null);
			}
		}
	}

	@Override
	public void onGameWallButtonImpression() {
		if (isEnabled()) {
			Logger.debug(tag, "Received GW button impression notice");
			advertisingIdProvider.reportSessionStart();
		}
	}

	@Override
	public void onGameWallImpression() {
		if (isEnabled()) {
			Logger.debug(tag, "Received GW impression notice");
			advertisingIdProvider.reportSessionStop();
		}
	}

	@Override
	public void onGameWallCloseImpression() {
		if (isEnabled()) {
			Logger.debug(tag, "Received GW close impression notice");
			advertisingIdProvider.reportSessionPause();
		}
	}

	@Override
	public Reward generateVideoReward(AppOffer appOffer) {
		Utils.ensureMainThread();
		if (isEnabled()) {
			try {
				Advertiser currentAdvertiser = ((AppOfferImpl) appOffer).getConfiguration();
				if (currentAdvertiser == null) {
					for (Advertiser adv : getSettings().getAdvertisers()) {
						if (adv.getApplicationId().equals(appOffer.getId())) {
							currentAdvertiser = adv;
							break;
						}
					}

					if (currentAdvertiser == null) {
						for (Advertiser adv : getSettings().getInstalledAdvertisers()) {
							if (adv.getApplicationId().equals(appOffer.getId())) {
								currentAdvertiser = adv;
								break;
							}
						}
					}
				}

				if (currentAdvertiser == null) {
					Logger.error(tag, "Failed to find advertiser configuration for video reward: {0}", appOffer.getId());
					return null;
				}

				int maxAmount = getSettings().getMaxCappedAmount();
				int amount = currentAdvertiser.getVideoReward();
				if (amount > maxAmount) {
					Logger.debug(tag, "Capping reward {0} to {1}", amount, maxAmount);
					amount = maxAmount;
				}

				int points = (int) (amount * getSettings().getExchangeRate());
				if (points < 1) {
					points = 1;
					amount = (int) Math.ceil(points / getSettings().getExchangeRate());
				}
				Reward result = new Reward(
						amount,
						points,
						currentAdvertiser.getApplicationId(),
						currentAdvertiser.getName(),
						currentAdvertiser.getAssets().getNames(),
						currentAdvertiser.getShortName(),
						currentAdvertiser.getAssets().getShortNames(),
						currentAdvertiser.getDescription(),
						currentAdvertiser.getAssets().getDescriptions(),
						currentAdvertiser.getAssets().getIconUrls(),
						false,
						currentAdvertiser.getCampaignId());
				result.setVideoReward(true);
				return result;
			} catch (Exception e) {
				Logger.error(tag, e, "Failed to generate video reward {0}", appOffer.getId());
				return null;
			}
		} else {
			Logger.error(tag, "Failed to prepare video reward, not enabled");
			return null;
		}
	}

	/**
	 * Shows a large spinner in a title-less dialog with a transparent background.
	 * requestWindowFeature must come before setContentView. Because the dialog is not cancelable,
	 * only hideProgressDialog closes it. Failures, such as a context that cannot host a window,
	 * are only logged.
	 */
	protected void showProgressDialog() {
		try {
			progressDialog = new Dialog(getContext());
			progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			ProgressBar progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleLarge);
			progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			progressDialog.setContentView(progressBar);
			progressDialog.setCancelable(false);
			progressDialog.show();
		} catch (Exception e) {
			Logger.error(tag, "bee7 show progress dialog");
		}
	}

	/**
	 * Clearing the reference makes repeated calls harmless, since later calls find null and do
	 * nothing.
	 */
	protected void hideProgressDialog() {
		try {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		} catch (Exception e) {
			Logger.error(tag, "bee7 hide progress dialog");
		}
	}

	/**
	 * Needs non-null settings; each caller runs it after a configuration is set. If none of
	 * service rewarding, conversion tracking or session tracking is on, it sends one disabled
	 * configuration per object and clears the created flag. Otherwise it builds an enabled
	 * configuration from the settings and from offers that are connected or pending install, then
	 * starts the service with it as JSON.
	 */
	private void startRewardingService() {
		PublisherConfiguration config = getSettings();
		boolean rewardingSvcEnabled = config.hasRewardStrategy(RewardMode.ClaimStrategy.LOCAL_REWARDING_CLICK_SVC);
		if (!rewardingSvcEnabled && !config.isConversionTrackingEnabled()
				&& !config.isSessionTrackingEnabled()) {
			Logger.debug(tag, "Publisher configuration not set for rewarding service");
			if (!rewardingServiceStarted) {
				final ServiceConfig serviceConfig = new ServiceConfig();
				serviceConfig.setEnabled(false);
				serviceConfig.setAdvertisers(new Hashtable<String, ServiceConfig.RewardConfig>());
				rewardingServiceStarted = true;
				final Intent intent = new Intent(getContext(), RewardingService.class);
				intent.putExtra("com.cybeto.sdk.service.RewardingConfiguration", serviceConfig.toJson());
				try {
					getContext().startService(intent);
				} catch (SecurityException se) {
					Logger.error(tag, se, "Failed to stop rewarding service");
					advertisingIdProvider.reportAdvertiserInstalled("Failed to stop rewarding service" + se.getMessage());
				}
				getContext().getSharedPreferences("bee7RewardingServiceCreated", Context.MODE_PRIVATE).
						edit().putBoolean("serviceCreated", false).commit();
			}
			return;
		}

		final ServiceConfig serviceConfig = new ServiceConfig();
		serviceConfig.setEnabled(true);
		serviceConfig.setTimeout(config.getRewardingSvcTimeout());
		serviceConfig.setId(getContext().getPackageName());
		serviceConfig.setStartUri(config.getStartUri() == null ? "" : config.getStartUri().toString());
		serviceConfig.setNotificationsEnabled(config.isRewardingSvcNotificationsEnabled());
		serviceConfig.setNotificationTimeout(config.getNotificationTimeout());
		serviceConfig.setEnableTracking(config.isConversionTrackingEnabled());
		serviceConfig.setApiKey(getApiKey());
		serviceConfig.setAdvertisingId(getAdvertisingId());
		serviceConfig.setUserAgent(PublisherWorker.USER_AGENT);
		serviceConfig.setTestVendorId(getTestVendorId());
		serviceConfig.setTasksEnabled(config.isRewardingSvcTasksEnabled());
		serviceConfig.setSessionEventEnabled(config.getActiveEventGroups().contains(RewardMode.SdkSource.ADVERTISER_SESSION));
		serviceConfig.setPlatform(getPlatform());
		serviceConfig.setProxyEnabled(isProxyEnabled());

		serviceConfig.setSessionTracking(config.isSessionTrackingEnabled());
		serviceConfig.setSessionTrackingApps(config.getAdvertisersQuery().getAdvertisers());
		// The refresh interval is given in seconds and the service expects milliseconds, so 60
		// becomes 60000.
		serviceConfig.setSessionTrackingRefresh(config.getAdvertisersQuery().getRefreshIntervalSeconds() * 1000L);
		serviceConfig.setSessionTrackingMin(config.getAdvertisersQuery().getMinSessionLengthMillis());
		serviceConfig.setSessionTrackingBlackList(config.getAdvertisersQuery().getBlackList());

		final NotificationAssets assets = config.getNotificationAssets();
		if (assets == null) {
			serviceConfig.setShortTitle("");
			serviceConfig.setTitle("");
			serviceConfig.setText("");
		} else {
			serviceConfig.setShortTitle(assets.localize(assets.getShortTitles()));
			serviceConfig.setTitle(assets.localize(assets.getTitles()));
			serviceConfig.setText(assets.localize(assets.getTexts()));
			serviceConfig.setSound(assets.getSound());
			serviceConfig.setIcon(assets.getIcon());
			serviceConfig.setSmallIcon(assets.getSmallIcon());
			serviceConfig.setColor(assets.getColor());
		}
		Map<String, AppOffer> notYetRewarded = appOffersModel.getCurrentAppOffers(AppOffersModel.AppOffersState.CONNECTED_AND_PENDING_INSTALL);
		Map<String, ServiceConfig.RewardConfig> rewardAdvertisers = new Hashtable<String, ServiceConfig.RewardConfig>();

		// Each offer is matched against installed advertisers first and then regular ones; offers
		// with no match are skipped. Advertisers with the service strategy get their own reward
		// limits. Others get zeroed entries only when conversion tracking is on and the app is not
		// yet installed.
		if (notYetRewarded != null && !notYetRewarded.isEmpty()) {
			for (AppOffer offer : notYetRewarded.values()) {
				Advertiser currentAdvertiser = null;
				for (Advertiser adv : config.getInstalledAdvertisers()) {
					if (offer.getId().equals(adv.getApplicationId())) {
						currentAdvertiser = adv;
						break;
					}
				}
				if (currentAdvertiser == null) {
					for (Advertiser adv : config.getAdvertisers()) {
						if (offer.getId().equals(adv.getApplicationId())) {
							currentAdvertiser = adv;
							break;
						}
					}
				}

				if (currentAdvertiser != null) {
					if (currentAdvertiser.hasRewardStrategy(RewardMode.ClaimStrategy.LOCAL_REWARDING_CLICK_SVC)) {
						final ServiceConfig.RewardConfig rewardConfig = new ServiceConfig.RewardConfig(
								currentAdvertiser.getApplicationId(),
								currentAdvertiser.getSvcRewardMaxValue(),
								currentAdvertiser.getSvcRewardMinValue(),
								currentAdvertiser.getSvcRewardMaxTimeMillis(),
								currentAdvertiser.getSvcRewardMinTimeMillis(), Utils.isAppInstalled(getContext(),
								currentAdvertiser.getApplicationId()), rewardingSvcEnabled,
								false);
						rewardAdvertisers.put(currentAdvertiser.getApplicationId(), rewardConfig);
						Logger.debug(tag, "added advertiser to rewarding service: " + currentAdvertiser.getApplicationId());
					} else if (config.isConversionTrackingEnabled()) {
						final boolean appInstalled = Utils.isAppInstalled(getContext(), currentAdvertiser.getApplicationId());
						if (!appInstalled) {
							final ServiceConfig.RewardConfig rewardConfig = new ServiceConfig.RewardConfig(
									currentAdvertiser.getApplicationId(),
									0,
									0,
									0,
									0, false, false, false);
							rewardAdvertisers.put(currentAdvertiser.getApplicationId(), rewardConfig);
							Logger.debug(tag, "added advertiser to rewarding service for tracking: " + currentAdvertiser.getApplicationId());
						}
					}
				}
			}
		}

		// The first start records that the service was created. On later starts, a service that is
		// not running is reported to the worker.
		if (!getContext().getSharedPreferences("bee7RewardingServiceCreated", Context.MODE_PRIVATE).
				getBoolean("serviceCreated", false)) {
			getContext().getSharedPreferences("bee7RewardingServiceCreated",
					Context.MODE_PRIVATE).edit().putBoolean("serviceCreated", true).commit();
		} else if (!isRewardingServiceRunning()) {
			Logger.debug(tag, "Rewarding service should already be created");
			advertisingIdProvider.reportAdvertiserRemoved("Rewarding service should already be created");
		}
		serviceConfig.setAdvertisers(rewardAdvertisers);
		try {
			final Intent intent = new Intent(getContext(), RewardingService.class);
			Logger.debug(tag, "Starting rewarding service");
			intent.putExtra("com.cybeto.sdk.service.RewardingConfiguration", serviceConfig.toJson());
			getContext().startService(intent);
		} catch (SecurityException se) {
			Logger.error(tag, se, "Failed to start rewarding service");
			advertisingIdProvider.reportAdvertiserInstalled("Failed to start rewarding service" + se.getMessage());
		} catch (Exception e) {
			Logger.error(tag, e, "Failed to start rewarding service");
			advertisingIdProvider.reportAdvertiserInstalled("Failed to start rewarding service" + e.getMessage());
		}
	}

	/**
	 * Scans running services for RewardingService by class name. A null list or a failed query
	 * counts as running, so only a successful scan without a match returns false.
	 */
	private boolean isRewardingServiceRunning() {
		try {
			ActivityManager manager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
			if (services != null) {
				for (ActivityManager.RunningServiceInfo service : services) {
					if (RewardingService.class.getName().equals(service.service.getClassName())) {
						return true;
					}
				}
			} else {
				return true;
			}
		} catch (Exception e) {
			Logger.debug(tag, "Failed to query running services");
			return true;
		}
		return false;
	}

	/**
	 * Does nothing unless the configuration itself has the service-rewarding strategy. It then
	 * collects the IDs of every installed and regular advertiser with that strategy and cancels
	 * their notifications. The capacity of 3 is only an initial size.
	 */
	private void updateLocalRewardingAdvertisers() {
		PublisherConfiguration config = getSettings();
		if (config == null) {
			return;
		}

		if (config.hasRewardStrategy(RewardMode.ClaimStrategy.LOCAL_REWARDING_CLICK_SVC)) {
			List<String> appIds = new ArrayList<String>(3);

			for (Advertiser adv : config.getInstalledAdvertisers()) {
				if (adv.hasRewardStrategy(RewardMode.ClaimStrategy.LOCAL_REWARDING_CLICK_SVC)) {
					appIds.add(adv.getApplicationId());
				}
			}
			for (Advertiser adv : config.getAdvertisers()) {
				if (adv.hasRewardStrategy(RewardMode.ClaimStrategy.LOCAL_REWARDING_CLICK_SVC)) {
					appIds.add(adv.getApplicationId());
				}
			}
			NotificationHelper.cancelNotifications(getContext(), appIds);
		}
	}
}
