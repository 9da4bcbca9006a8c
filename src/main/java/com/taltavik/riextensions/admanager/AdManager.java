/*
 * Keeps one ad per named spot in a static cache and fills it by running a waterfall over ordered
 * provider entries, each with a timeout, a cached count and an ad unit id. initialize() must run
 * first, because setDefaultOrders() and init() both write into stores it creates. init() registers
 * the adapter classes and starts a thread that replaces default orders with server ones and then
 * sets initialized. downloadAd threads wait for that flag, mark the spot as loading, run the
 * waterfall and store the adapter or drop the mark. showAd throttles sequential spots and hands a
 * ready adapter to displayAd on the main thread; resetShowState frees the interstitial load state
 * and notifies the listener.
 */
package com.taltavik.riextensions.admanager;

import android.os.Looper;

import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.admanager.implementations.ServerSideAd;
import com.taltavik.riextensions.admanager.implementations.ServerSideNativeAd;
import com.taltavik.riextensions.admanager.implementations.UnityInterstitialAd;
import com.taltavik.riextensions.admanager.implementations.UnityVideoAd;
import com.taltavik.riextensions.utilities.ConfigStore;
import com.taltavik.riextensions.utilities.Logger;
import com.taltavik.riextensions.utilities.NetworkUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdManager {

	public static AdListener listener;
	/**
	 * Set true by init's thread whether loadAdOrders succeeds or throws an exception, so download
	 * threads polling it are released either way.
	 */
	public static boolean initialized;

	/**
	 * cache maps a spot to "" while downloading or to an AdAdapter when ready, and an absent key
	 * means neither; interstitialOrders maps a spot to its CachedCount[]; implementations maps a
	 * keyPrefix to the adapter class that loadAd instantiates.
	 */
	private static ConfigStore cache, interstitialOrders, implementations;
	/**
	 * Shared by every spot starting with "video" or "nativeAd" respectively, unlike interstitial
	 * orders, which are looked up by exact spot name.
	 */
	private static CachedCount[] videoOrders, nativeOrders;
	/**
	 * Read once in initialize and checked only for spots not starting with "video".
	 */
	private static boolean adsDisabled;
	private static boolean enabled = true;
	/**
	 * fetchAd polls these every 2 s while BUSY; the interstitial one is set BUSY in displayAd and
	 * freed by resetShowState, the native one is driven by setNativeLoadState and
	 * releaseNativeLoadState.
	 */
	private static int interstitialLoadState, nativeLoadState;
	/**
	 * Milliseconds; starting at 0 makes the first sequential show pass the interval check, since
	 * the elapsed time is huge.
	 */
	private static long lastShowTime = 0;
	/**
	 * Minimum seconds between shows of start, middle or end spots, counted from lastShowTime.
	 */
	public static int minIntervalSeconds = 60; 
	/**
	 * Chosen by showAd and read by resetShowState and rewardUser to decide whether lastShowTime is
	 * restamped.
	 */
	private static int showMode;

	/**
	 * Integer modes for showMode: SEQUENTIAL for start, middle and end spots, STANDARD for other
	 * spots and for a throttled show.
	 */
	public static final class ShowMode {
		public static final int SEQUENTIAL = 1, REWARDED = 2, STANDARD = 3;

		protected ShowMode() {
		};
	}

	/**
	 * Integer states for the two load-state fields; fetchAd waits while its state is BUSY.
	 */
	public static final class LoadState {
		public static final int BUSY = 1, FREE = 2;

		protected LoadState() {
		};
	}
	
	/**
	 * Call this method to initialize the module.
	 */
	public static void init()
	{
		try
		{
			// Both states start FREE so the first fetchAd calls do not wait.
			interstitialLoadState = LoadState.FREE;
			nativeLoadState = LoadState.FREE;
			
			ServerSideAd.init();
			UnityInterstitialAd.init();
			UnityVideoAd.init();

			// Keys must match the keyPrefix of order entries; a prefix with no registered class
			// makes loadAd return null, so the waterfall moves to the next entry.
			implementations.put("unity", UnityInterstitialAd.class);
			implementations.put("serverside", ServerSideAd.class);
			implementations.put("serversideNativeAd", ServerSideNativeAd.class);
			implementations.put("unityVideo", UnityVideoAd.class);
			
			// Orders load off the calling thread because loadAdOrders may wait up to 15 s for
			// server feedback.
			Thread t = new Thread() {
				public void run()
				{
					try {
						loadAdOrders();
						initialized = true;
					} catch (Exception e) {
						initialized = true;
						Logger.logException("AdManager->init->thread", e);
					}
				}
			};
			t.start();
		}
		catch (Exception e)
		{
			Logger.logException("AdManager->init", e);
		}
	}
	
	/**
	 * Resets the module state and reads whether interstitial ads are disabled.
	 */
	public static void initialize() {

		// Downloads started after this wait until the next init thread sets the flag again.
		initialized = false;
		// New stores drop every cached or in-progress ad, all orders and all registered
		// implementations.
		cache = new ConfigStore();

		interstitialOrders = new ConfigStore();
		implementations = new ConfigStore();

		// parseBoolean gives true only for "true" in any case, so any other stored value leaves
		// ads enabled.
		adsDisabled = Boolean.parseBoolean(NetworkUtils.getValue("DisableAdsRIExtension", "false"));

		if(adsDisabled)
			Logger.log("InterstitialAds disabled");
		else
			Logger.log("InterstitialAds enabled");
	}

	/**
	 * Set the default set of ad orders that will be used if the call to server fails.
	 */
	public static void setDefaultOrders()
	{
		// Arguments follow loadAdOrders' order: name, timeout seconds, cached count, ad unit id;
		// in the waterfall an entry whose count is 0 or less is marked ignored and skipped on the
		// first pass.
		interstitialOrders.put("start",new CachedCount[] { 
			new CachedCount("unity", 30, 1, (String) ExtensionManager.settings.get("unity_start")),
			new CachedCount("serverside", 60, 0, "NA")
		});

		interstitialOrders.put("middle", new CachedCount[] {
			new CachedCount("unity", 30, 1, (String) ExtensionManager.settings.get("unity_middle")),
			new CachedCount("serverside", 60, 0, "NA")
		});

		interstitialOrders.put("end", new CachedCount[] {
			new CachedCount("serverside", 300, 999, "NA")
		});

		videoOrders = new CachedCount[] {
			new CachedCount("unityVideo", 30, 1, (String) ExtensionManager.settings.get("unityVideo_video")),
			new CachedCount("applovinVideo", 30, 1, "applovin_video")
		};

		nativeOrders = new CachedCount[]{
			new CachedCount("serversideNativeAd", 60, 0, "NA")
		};
	}

	public static void setEnabled(boolean enable)
	{
		try {
			enabled = enable;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Downloads the ad asynchronously for the given spot.
	 * @param spot ID of the spot. Make this intuitive like: start, middle, end. OR video1 and video2
	 */
	public static void downloadAd(final String spot)
	{

		// Return if ads are disabled and the spot is not a video spot.
		if (!spot.startsWith("video") && adsDisabled) {
			Logger.log(" Interstitial Ads are disabled ");
			return;
		}

		// Each request gets its own thread, which polls initialized once a second before reading
		// cache or orders.
		Thread t = new Thread() {

			public void run()
			{
				if(!initialized)
					Logger.log("Admanager:" + spot + ": (waiting for init to finish)");

				while(!initialized)
					NetworkUtils.sleep(1000);

				// A spot that is already ready or marked "" is left alone, so repeated calls do
				// not start a second download.
				if(isAdReady(spot) || AdManager.isDownloading(spot))
					return;

				// If we are downloading a video ad then we need to make sure that
				// we aren't double loading an ad
				if(spot.startsWith("video"))
				{
					// video1 and video2 share videoOrders, so a video2 request waits here until
					// video1 is neither loading nor cached, for example until video1 has been
					// shown and removed.
					while(AdManager.isDownloading("video1") || AdManager.isAdReady("video1") || AdManager.isDownloading("video2") || AdManager.isAdReady("video2"))
					{
						NetworkUtils.sleep(1000);
					}
				}

				try
				{
					cache.put(spot, ""); // "" -> In progress flag
					AdAdapter ad = null;
					try
					{
						Logger.log("Admanager:" + spot + ": (starting download)");

						// The spot prefix picks the order list; each list gets a first pass that
						// respects cached counts and, only if that finds nothing, a second pass
						// over the entries the first one skipped.
						if (spot.startsWith("video"))
						{
							Logger.log("<<CachedCount>>=================Downloading via cache count waterfall(Video)===============");
							ad = waterfall(spot, videoOrders, true);
							Logger.log("<<CachedCount>>=================Downloading via cache count waterfall complete(Video)===============");
							if(ad ==null)
							{
								Logger.log("<<CachedCount>>=================Downloading without cache count waterfall(Video)===============");
								ad = waterfall(spot,videoOrders,false);
								Logger.log("<<CachedCount>>=================Downloading without cache count waterfall complete(Video)===============");
							}

						}
						else if(spot.startsWith("nativeAd"))
						{
							Logger.log("<<CachedCount>>=================Downloading via cache count waterfall(native)===============");
							ad = waterfall(spot, nativeOrders, true);
							Logger.log("<<CachedCount>>=================Downloading via cache count waterfall complete(native)===============");
							if(ad == null)
							{
								Logger.log("<<CachedCount>>=================Downloading without cache count waterfall(native)===============");
								ad = waterfall(spot, nativeOrders, false);
								Logger.log("<<CachedCount>>=================Downloading without cache count waterfall complete(native)===============");
							}
						}
						else
						{
							Logger.log("<<CachedCount>>=================Downloading via cache count waterfall(Interstitial)===============");
							ad = waterfall(spot, (CachedCount[]) interstitialOrders.get(spot), true);
							Logger.log("<<CachedCount>>=================Downloading via cache count waterfall complete(Interstitial)===============");
							if(ad ==null)
							{
								Logger.log("<<CachedCount>>=================Downloading without cache count waterfall(Interstitial)===============");
								ad = waterfall(spot, (CachedCount[]) interstitialOrders.get(spot),false);
								Logger.log("<<CachedCount>>=================Downloading without cache count waterfall complete(Interstitial)===============");
							}
						}


						// Success replaces the "" mark with the adapter; failure removes the key,
						// so both isDownloading and isAdReady turn false and a later downloadAd
						// can retry.
						if (ad != null)
							cache.put(spot, ad);
						else
						{
							cache.remove(spot);
							Logger.log("Admanager:" + spot + ": (download failed!!!)");
						}
					}
					catch (Exception _e)
					{
						// Removing the mark keeps a failed spot from reading as downloading
						// forever.
						if (cache.get(spot) != null)
							cache.remove(spot);

						Logger.logException("AdManager->downloadAd->thread:" + spot, _e);
						new StringBuilder("AdManager->downloadAd->thread:").append(spot);
					}

				} catch (Exception e)
				{
					if (cache.get(spot) != null)
						cache.remove(spot);
					Logger.logException("AdManager->downloadAd:" + spot, e);
					new StringBuilder("AdManager->downloadAd").append(spot);
				}
			}
		};
		t.start();
	}

	/**
	 * Called when the user is rewarded by the given ad.
	 * @param ad
	 */
	public static void rewardUser(AdAdapter ad)
	{

		// With a listener in REWARDED mode the reward restamps lastShowTime, which starts the
		// minIntervalSeconds wait for sequential spots.
		if (AdManager.listener != null && showMode == ShowMode.REWARDED) {
			lastShowTime = System.currentTimeMillis();
		}
		
		try
		{
			ConfigStore event = new ConfigStore();
			event.put("launchCount", ExtensionManager.launchCount);
			event.put("NetworkName", ad.getClass()
			.getSimpleName());
			
		}
		catch (Exception _e)
		{
			Logger.log("Error rewardUser event");
		}
	}
	
	public static void skipVideo(AdAdapter ad)
	{

		try
		{
			Logger.log("Ad skipped" + ad.getClass().getSimpleName());
		
			ConfigStore event = new ConfigStore();
			event.put("NetworkName", ExtensionManager.launchCount);
			event.put("launchCount", ad.getClass().getSimpleName());
			
		}
		catch (Exception _e)
		{
			Logger.log("Error skipVideo event");
		}
	}
	
	/**
	 * Displays the cached ad for the spot if available
	 * @param spot
	 */
	public static void showAd(final String spot)
	{
		try
		{
			long now = System.currentTimeMillis();
			// Example with minIntervalSeconds 60: last show at 100000 ms, now 130000 ms, delta 30,
			// so mode becomes STANDARD and resetShowState notifies the listener without restamping
			// lastShowTime.
			if(spot.contains("start") || spot.contains("middle") || spot.contains("end"))
			{
				showMode = ShowMode.SEQUENTIAL;
				// Integer division truncates, so 59999 ms counts as 59 seconds.
				long delta = (now - lastShowTime) / 1000;
				if (delta < minIntervalSeconds)
				{
					showMode = ShowMode.STANDARD;
					resetShowState();
					return;
				}
			}
			else
				showMode = ShowMode.STANDARD;
			
			// Nothing cached or still downloading: returns without calling the listener.
			if (cache.get(spot) instanceof String || cache.get(spot) == null)
			{
				return;
			}
			else if (spot.contains("nativeAd"))
			{
				// A cached native ad is only removed from the cache here; displayAd is not called
				// for it.
				cache.remove(spot);
			}
			else if(Looper.myLooper() == Looper.getMainLooper())
			{	
				displayAd(spot);
			}
			else
			{
				//Running on non - main thread.
				ExtensionManager.activity.runOnUiThread(new Runnable() {
					public void run() {
						displayAd(spot);	
					}
				});
			}
		}
		catch (Exception e)
		{
			// On failure the interstitial load state is freed and the listener told no ad is
			// available.
			resetShowState();
			Logger.logException("AdManager->showAd->thread:" + spot, e);
			return;
		}
	}
	
	// Is AD downloading
	public static boolean isDownloading(String spot) {
		// The "" in-progress mark is the only String stored in cache, so this is true exactly
		// while a download thread owns the spot.
		return (cache.get(spot) != null && cache.get(spot) instanceof String);
	}

	// Is AD ready
	public static boolean isAdReady(String spot) {
		return (cache.get(spot) != null && cache.get(spot) instanceof AdAdapter);
	}

	public static void setListener(AdListener adListener)
	{
		listener = adListener;
	}

	// Called when an ad is being show.
	static void displayAd(final String spot) {
		try {
			// showAd posts here only for an AdAdapter entry; anything else makes the cast throw,
			// and the Throwable catch resets show state.
			final AdAdapter ad = (AdAdapter) cache.get(spot);
			if (ad != null) {

				Logger.log("Show " + ad.getClass().getName() + " Ad: spot = " + spot);

				// Analytics
				String adNetworkName = cache.get(spot).getClass().getSimpleName();
				
				// The entry is removed before showing, so the spot reads as neither loading nor
				// ready and downloadAd can fetch a replacement.
				cache.remove(spot);
				Logger.log("SHOWING AD");
				try {
					Logger.log("Show Ad" + ad.getClass().getSimpleName());
					
					ConfigStore event = new ConfigStore();
					event.put("NetworkName", adNetworkName);
					event.put("spot", spot);
					event.put("LaunchCount", ExtensionManager.launchCount);
					
					
				} catch (Exception _e)
				{
					Logger.log(adNetworkName + "AdShow event failed");
				}

				// This blocks fetchAd for non-native spots until resetShowState frees it.
				interstitialLoadState = LoadState.BUSY;
				ad.load();

				// Fail safe check that the ad was shown
				Thread t = new Thread() {
					public void run()
					{
						try {
							// If the adapter reports not ready, it is released and show state is
							// reset, which also notifies the listener.
							if(ad != null && !ad.isReady()) {
								Logger.log(spot + ": AD FAILED TO SHOW (Time out) !!!!!");
								ad.release();
								showMode = ShowMode.STANDARD;
								resetShowState();
							}
						}
						catch (Exception e)
						{
							Logger.logException("AdManager->ad.isShown:" + spot, e);
							new StringBuilder("AdManager->ad.isShown:").append(spot);
						}
					}
				};
				t.start();
			}
			else
			{
				resetShowState();
			}

		} catch (Throwable e) {
			resetShowState();
			Logger.logException("AdManager->showAd:" + spot, e);
		}
	}

	// Downloads an ad and returns the implementation instance once its ready. (Possible timeout blocks)
	private static AdAdapter fetchAd(final String spot, final CachedCount spotCC)
	{
		// Spots containing "native" wait on the native state and others on the interstitial state,
		// polling every 2 s with no upper bound; the adapter then loads on another thread while
		// this one waits.
		if(spot.contains("native"))
		{
			while(nativeLoadState == LoadState.BUSY)
				NetworkUtils.sleep(2000);

		}
		else
		{
			while(interstitialLoadState == LoadState.BUSY)
				NetworkUtils.sleep(2000);
		
		}
		// Shared between the loader thread and this one; loadAd stores the adapter in it before
		// loading, so a timeout here can release a partly loaded adapter.
		final AdEntry entry = new AdEntry();

		new Thread() {
			public void run() {
				entry.ad = loadAd(spot, spotCC, entry);
				entry.ready = true;
			}
		}.start();

		// Waits in 1 s steps up to limit seconds, stopping early when the loader finishes or the
		// app exits; with limit 30 and no answer it gives up after about 30 s and returns null.
		for (int i = 0; i < spotCC.limit; i++) {
			NetworkUtils.sleep(1000);
			if (entry.ready || ExtensionManager.exiting)
				break;
		}

		AdAdapter retAdapter = null;
		if (!entry.ready)
		{
			Logger.log("Time out:" + spotCC.keyPrefix + ":" + spot);
			if (entry.ad != null)
				entry.ad.release();
		} else
			retAdapter = entry.ad;

		return retAdapter;
	}

	// Load an ad. Blocks until a decision is made on whether the ad is loading
	// or failed. (Not for use directly. Use fetchAd())
	private static AdAdapter loadAd(String spot, CachedCount spotCC, AdEntry entry) {

		// keyPrefix selects the registered adapter class and keySuffix is the ad unit id handed to
		// it.
		Class<?> impl = (Class<?>) implementations.get(spotCC.keyPrefix);
		String adUnitID = spotCC.keySuffix;

		if (impl == null)
		{
			Logger.log("Ad implementation class not found for: " + spotCC.keyPrefix);
			return null;
		}

		// A missing ad unit id counts as no fill: null is returned and the waterfall tries the
		// next entry.
		if (adUnitID == null)
		{
			try
			{
				Logger.log("Ad Unit ID missing" + spotCC.keyPrefix + " spot " + spot);
				
				ConfigStore event = new ConfigStore();
				event.put("NetworkName", spotCC.keyPrefix);
				event.put("spot", spot);
				event.put("LaunchCount", ExtensionManager.launchCount);
				
			}
			catch (Exception _e)
			{
				Logger.log(spotCC.keyPrefix + "loading adUnitID missing event failed");
			}
			return null;
		}

		try
		{

			// newInstance needs a public no-argument constructor; any Throwable from it or from
			// handleResponse is caught below and gives null.
			AdAdapter ad = (AdAdapter) impl.newInstance();
			entry.ad = ad;

			Logger.log("Caching " + spotCC.keyPrefix + " ad with spot = " + spot);
			Logger.log("Caching " + spotCC.keyPrefix + " ad with ID = " + adUnitID);

			// true means the adapter is loaded and ready to cache; false gives null.
			if (ad.handleResponse(spot, adUnitID))
			{
				Logger.log("Ad loaded : " + spotCC.keyPrefix + " : " + spot);
				return ad;
			} else
			{
				Logger.log("Ad caching failed for:" + spotCC.keyPrefix);
				return null;
			}
		}
		catch (Throwable e)
		{
			Logger.log("Ad caching failed with exception for:" + spotCC.keyPrefix);
			Logger.logException("adManager->downloadbyName", e);
			return null;
		}
	}

	/**
	 * Reset all the variables related to the show mechanism.
	 */
	public static void resetShowState()
	{
		// Only sequential and rewarded shows restart the interval, so a throttled or STANDARD
		// reset leaves lastShowTime unchanged.
		if(showMode == ShowMode.SEQUENTIAL || showMode == ShowMode.REWARDED)
			lastShowTime = System.currentTimeMillis();
		
		if(listener != null)
			listener.onAdUnavailable();
		interstitialLoadState = LoadState.FREE;
	}
	
	/**
	 * Sets the native ad load state.
	 * @param state
	 */
	public static void setNativeLoadState(int state) { nativeLoadState = state; }
	
	/**
	 * Notifies the listener and marks native ad loading as free.
	 */
	public static void releaseNativeLoadState() 
	{
		// The native state is freed only when a listener is set; without one it stays as it is.
		if(listener != null)
		{
			listener.onAdLoadStarted();
			nativeLoadState = LoadState.FREE;
		}
	}

	// Parses and populates the adorders data from server if available.
	static void loadAdOrders() throws JSONException {

		Boolean defaultsLoaded = true;

		// Polls up to 15 times, once per second; if feedback is still null the defaults from
		// setDefaultOrders stay in place.
		int timeOutSeconds = 15;
		while (ExtensionManager.serverFeedback == null && timeOutSeconds > 0) {
			timeOutSeconds--;
			NetworkUtils.sleep(1000);
		}
	
		if (ExtensionManager.serverFeedback == null)

		{
			Logger.log("Failed to get ad orders from server");
			return;
		}
		
		// A missing "ads" array or a missing field throws JSONException out of this method,
		// leaving the orders not yet replaced at their defaults.
		JSONObject obj = ExtensionManager.serverFeedback;

		// Parsing standard ads.
		JSONArray ads = obj.getJSONArray("ads");
		// Entries that don't set these keep the value of the previous entry.
		String adUnitID = null;
		// The carried-over values continue across spots and into the video and native lists; an
		// entry before any adUnitId gets null, which loadAd treats as no fill, and one before any
		// maxCacheCount gets 999.
		int mCacheCount = 999;
		for (int i = 0; i < ads.length(); i++)
		{
			JSONObject ad = ads.getJSONObject(i);

			String spot = ad.getString("spot");
			JSONArray order = ad.getJSONArray("order");
			CachedCount[] cc = new CachedCount[order.length()];
			for (int j = 0; j < cc.length; j++) {
				String name = order.getJSONObject(j).getString("name");
				// Numbers arrive as JSON strings; a non-numeric value throws
				// NumberFormatException, which init's thread catches before still setting
				// initialized.
				int timeout = Integer.parseInt(order.getJSONObject(j).getString("timeout"));
				if(order.getJSONObject(j).has("maxCacheCount"))
					mCacheCount = Integer.parseInt(order.getJSONObject(j).getString("maxCacheCount"));

				if(order.getJSONObject(j).has("adUnitId"))
					adUnitID = order.getJSONObject(j).getString("adUnitId");

				Boolean resetCountOnExit = true;
				if(order.getJSONObject(j).has("resetCacheCountOnExit"))
					resetCountOnExit = Boolean.parseBoolean(order.getJSONObject(j).getString("resetCacheCountOnExit"));
				cc[j] = new CachedCount(name, timeout,mCacheCount,adUnitID).refresh(spot,resetCountOnExit);
			}

			// Replaces only this spot's order; spots the server does not list keep their defaults.
			interstitialOrders.put(spot, cc);
		}

		// Parsing video ads.
		if (obj.has("videoAds"))
		{
			JSONArray videoOrdersJSON = obj.getJSONArray("videoAds");
			// The whole video list is replaced only when "videoAds" is present; otherwise the
			// defaults remain.
			videoOrders = new CachedCount[videoOrdersJSON.length()];

			for (int i = 0; i < videoOrders.length; i++)
			{
				String name = videoOrdersJSON.getJSONObject(i).getString("name");
				int timeout = Integer.parseInt(videoOrdersJSON.getJSONObject(i).getString("timeout"));
				if(videoOrdersJSON.getJSONObject(i).has("maxCacheCount"))
					mCacheCount = Integer.parseInt(videoOrdersJSON.getJSONObject(i).getString("maxCacheCount"));

				if(videoOrdersJSON.getJSONObject(i).has("adUnitId"))
					adUnitID = videoOrdersJSON.getJSONObject(i).getString("adUnitId");

				Boolean resetCountOnExit = true;
				if(videoOrdersJSON.getJSONObject(i).has("resetCacheCountOnExit"))
					resetCountOnExit = Boolean.parseBoolean(videoOrdersJSON.getJSONObject(i).getString("resetCacheCountOnExit"));
				videoOrders[i] = new CachedCount(name, timeout,mCacheCount,adUnitID).refresh("",resetCountOnExit);
			}
		}

		// Parsing native ads.
		if (obj.has("nativeAds"))
		{
			JSONArray nativeOrdersJSON = obj.getJSONArray("nativeAds");
			nativeOrders = new CachedCount[nativeOrdersJSON.length()];
			
			for(int i = 0; i < nativeOrders.length; i ++)
			{
				String name = nativeOrdersJSON.getJSONObject(i).getString("name");
				int timeout = Integer.parseInt(nativeOrdersJSON.getJSONObject(i).getString("timeout"));
				if(nativeOrdersJSON.getJSONObject(i).has("maxCacheCount"))
					mCacheCount = Integer.parseInt(nativeOrdersJSON.getJSONObject(i).getString("maxCacheCount"));

				if(nativeOrdersJSON.getJSONObject(i).has("adUnitId"))
					adUnitID = nativeOrdersJSON.getJSONObject(i).getString("adUnitId");

				Boolean resetCountOnExit = true;
				if(nativeOrdersJSON.getJSONObject(i).has("resetCacheCountOnExit"))
					resetCountOnExit = Boolean.parseBoolean(nativeOrdersJSON.getJSONObject(i).getString("resetCacheCountOnExit"));
				nativeOrders[i] = new CachedCount(name, timeout,mCacheCount,adUnitID).refresh("",resetCountOnExit);
			}
		}
		

	} 

	/*
	 * The below function is used for the waterfalling algorithm to check the cached counts for each ad
	 */
	static AdAdapter waterfall(String spot, CachedCount[] ccs,boolean firstPass)
	{

		// If isUnfilled is set to true for all ads, reset the flag for all ads before
		// downloading
		if(!firstPass)
		{
			// On the second pass every entry that failed in the first pass is marked unfilled, so
			// if all are, nothing is left to try.
			boolean allSet = true;
			for (int i = 0; i < ccs.length; i++)
			{
				if (!ccs[i].unfilled)
				{
					allSet = false;
					break;
				}
			}
			if (allSet)
			{
				for (int i = 0; i < ccs.length; i++) {
					ccs[i].unfilled = false;
				}
				// Flags are cleared for the next call and null returned without fetching again.
				return null;
			}
		}
		else
		{
			// The first pass clears unfilled marks so failures from an earlier call do not carry
			// over.
			for (int i = 0; i < ccs.length; i++) {
				ccs[i].unfilled = false;
			}
		}

		// If all ads of that spot are ignored, reset the ignored flag and set cached count to their default values.
		boolean resetCacheCount  = true;
		for(int i = 0; i < ccs.length; i++)
		{
			if(!ccs[i].ignored)
			{
				resetCacheCount = false;
				break;
			}
		}
		// Once every entry is ignored, counts return to defaultCount and are saved under
		// storageKey; for example, after counts [1, 0] have both run down, a later call restores
		// [1, 0].
		if(resetCacheCount)
		{
			for (int i = 0; i < ccs.length; i++) {
				ccs[i].cachedCount = ccs[i].defaultCount;
				Logger.log("<<CachedCount>>Resetting");
				Logger.log("<<CachedCount>> (" + ccs[i].storageKey + ") value = (" + ccs[i].defaultCount + ")");
				if (ccs[i].storageKey != null)
					NetworkUtils.setValue(ccs[i].storageKey, String.valueOf(ccs[i].defaultCount));
				ccs[i].ignored = false;
				Logger.log("<<NewAd>> Resetting Default Cache count for "+ccs[i].keyPrefix);
			}
		}


		AdAdapter ad = null;
		for (int i = 0; i < ccs.length; i++)
		{
			// The ignored flag stays set across calls until the reset above, even after a count is
			// restored.
			if(ccs[i].cachedCount<=0)
			{
				Logger.log("<<NewAd>> Cache Counter is 0, setting isIgnored to true");
				ccs[i].ignored = true;
			}

			Logger.log("<<CachedCount>> Downloading ad for spot = "+ spot +" Ad = "+ ccs[i].keyPrefix);
			// First pass: ignored entries are skipped; second pass: ignored entries are tried,
			// because the first pass found no fill.
			if(ccs[i].ignored && firstPass)
			{
				Logger.log("<<CachedCount>> Ad ignored = "+ ccs[i].storageKey +" for spot = "+ spot);
			}
			else
			{
				if(ccs[i].ignored)
				{
					Logger.log("<<CachedCount>> Ad can be ignored but since no fill we will download this ad = "+ccs[i].storageKey);
				}
				// On the second pass entries already marked unfilled are not fetched again, so
				// only entries the first pass skipped are tried.
				if(firstPass)
					ad = fetchAd(spot, ccs[i]);
				else if(!ccs[i].unfilled)
				{
					ad = fetchAd(spot, ccs[i]);
					Logger.log("<<CachedCount>> ShouldIgnoreisIgnored is false download Ad which were ignored "+ccs[i].keyPrefix);
				}
				// Example with counts [1, 0]: the first entry is fetched and, if empty, marked
				// unfilled; the second is ignored and skipped, so the second pass fetches only it.
				if(ad == null && firstPass)
				{
					ccs[i].unfilled = true;
					Logger.log("<<CachedCount>> No fill fo this ad setting isUnfilled as true for "+ccs[i].keyPrefix);
				}
			}
			Logger.log("<<NewAd>> Current Cache Counter for spot =  "+spot+" and ad  = "+ccs[i].keyPrefix +" = "+ccs[i].cachedCount);
			// The count drops on every first-pass visit, whether the entry was skipped, failed or
			// filled, since this runs before the return below.
			if(ccs[i].cachedCount>0 && firstPass)
			{
				ccs[i].cachedCount --;
				Logger.log("<<CachedCount>> Saving cache count in storage");
				if (ccs[i].storageKey != null)
					NetworkUtils.setValue(ccs[i].storageKey, String.valueOf(ccs[i].cachedCount));
				Logger.log("<<NewAd>> Cache Counter After Decreasing for ad "+ccs[i].keyPrefix +" "+ccs[i].cachedCount);
			}
			
			// The first non-null adapter ends the waterfall; later entries are neither fetched nor
			// decremented.
			if (ad != null)
				return ad;
			// If the task is being exited we might as well cancel our download
			else if (ExtensionManager.exiting) {
				Logger.log("App exited. Cancelling ad download for:" + spot);
				break;
			}
		}
		return ad;
	}
}
