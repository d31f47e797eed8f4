/*
 * Tracks VAST ad objects per provider and zone in two maps: processing for received ads and stored
 * for completed ones. onNewAdBodyReceived registers an ad as processing under its zone keys, or
 * under the untargeted key, and notifies the cache manager. storeCompletedCacheableVastObject
 * promotes it only where it is still the newest processing entry, and reports any replaced ads
 * that are no longer stored anywhere as discarded. Lookups skip consumed ads and fall back from a
 * zone to the provider's untargeted entry. vastCacheManager must be set before any method that
 * calls it.
 */
package com.peltabex.mediation.ads;

import com.peltabex.mediation.caching.CacheableVastObject;
import com.peltabex.mediation.caching.VastCacheManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VastContentManager {

	public static final int NON_TARGETTED_QUEUE_NUM = 2;

	private static VastContentManager instance;
	public VastCacheManager vastCacheManager;

	private ExecutorService executor = Executors.newSingleThreadExecutor();

	// Keyed by provider id, plus the zone id for targeted ads
	private final HashMap<AdAdapterIdentifier, CacheableVastObject> storedAds = new HashMap<>();
	private final HashMap<AdAdapterIdentifier, CacheableVastObject> processingAds = new HashMap<>();

	/**
	 * Created lazily on the first call; getInstance returns null until createInstance has run.
	 */
	public static VastContentManager createInstance() {
		if (instance == null) {
			instance = new VastContentManager();
		}
		return instance;
	}

	public static VastContentManager getInstance() {
		return instance;
	}

	/**
	 * A null placementId produces the provider's untargeted key.
	 */
	private void storeProcessingCacheableVastObject(int providerId, Integer placementId, CacheableVastObject ad) {
		processingAds.put(new AdAdapterIdentifier(providerId, placementId), ad);
	}

	public void storeCompletedCacheableVastObject(CacheableVastObject vastObject) {

		HashSet<CacheableVastObject> prevads = new HashSet<>();

		// Untargeted ads are promoted without the identity check that the targeted branch applies.
		if (vastObject.targetedZones == null) {
			AdAdapterIdentifier id = new AdAdapterIdentifier(vastObject.providerId, null);
			prevads.add(storedAds.get(id));
			processingAds.remove(id);
			storedAds.put(id, vastObject);
		} else {
			for (int placementId : vastObject.targetedZones) {
				AdAdapterIdentifier id = new AdAdapterIdentifier(vastObject.providerId, placementId);

				// Example: ad A is processing for zone 5, then ad B arrives for zone 5 and
				// overwrites that entry; when A completes, the entry holds B, so A is not stored
				// for zone 5.
				if (processingAds.get(id) == vastObject) { // no newer ad has
															// replaced this one
															// for this id

					prevads.add(storedAds.get(id));
					processingAds.remove(id);
					storedAds.put(id, vastObject);
				}
			}
		}
		// Each replaced stored ad is passed on as discarded once no zone stores it any more.
		for (CacheableVastObject prevad : prevads) {
			// An ad that was stored under zones 1 and 2 and is replaced only in zone 1 is still
			// stored under zone 2, so it is not discarded. A null entry means nothing was stored
			// before.
			if (prevad != null && !storedAds.containsValue(prevad)) {
				vastCacheManager.onContentDiscarded(prevad);
			}
		}
	}

	/**
	 * The untargeted key is removed unconditionally, while zone keys are removed only when they
	 * hold this exact object, so newer ads under the same keys survive.
	 */
	public void removeAdBody(CacheableVastObject vastObject) {
		if (vastObject.targetedZones == null) {
			AdAdapterIdentifier id = new AdAdapterIdentifier(vastObject.providerId, null);
			storedAds.remove(id);
			processingAds.remove(id);

		} else {
			for (int placementId : vastObject.targetedZones) {
				AdAdapterIdentifier id = new AdAdapterIdentifier(vastObject.providerId, placementId);

				if (storedAds.get(id) == vastObject) {
					storedAds.remove(id);
				}
				if (processingAds.get(id) == vastObject) {
					processingAds.remove(id);
				}
			}
		}

	}

	public void removeProcessingAdBody(CacheableVastObject vastObject) {
		if (vastObject.targetedZones == null) {
			AdAdapterIdentifier id = new AdAdapterIdentifier(vastObject.providerId, null);
			processingAds.remove(id);

		} else {
			for (int placementId : vastObject.targetedZones) {
				AdAdapterIdentifier id = new AdAdapterIdentifier(vastObject.providerId, placementId);

				if (processingAds.get(id) == vastObject) {
					processingAds.remove(id);
				}
			}
		}
	}

	/**
	 * Any earlier processing ad under the same key is overwritten. The cache manager is told about
	 * the ad and then asked to queue processing.
	 */
	public void onNewAdBodyReceived(CacheableVastObject vastObject) {

		if (vastObject.targetedZones == null) {
			storeProcessingCacheableVastObject(vastObject.providerId, null, vastObject);
		} else {
			for (int placementId : vastObject.targetedZones) {
				storeProcessingCacheableVastObject(vastObject.providerId, placementId, vastObject);
			}
		}
		vastCacheManager.onNewAdReceived(vastObject);
		vastCacheManager.queueProcessing();
	}

	/**
	 * A consumed zone entry counts as missing, so zone 3 falls back to the provider's untargeted
	 * ad. With a null placementId only the untargeted key is checked.
	 */
	public CacheableVastObject getStoredCacheableVastObject(int providerId, Integer placementId) {

		CacheableVastObject ad = storedAds.get(new AdAdapterIdentifier(providerId, placementId));
		if (ad != null && ad.isConsumed()) {
			ad = null;
		}

		if (placementId != null && ad == null) {
			// Fall back to the untargeted ad for this provider
			ad = storedAds.get(new AdAdapterIdentifier(providerId, null));
			if (ad != null && ad.isConsumed()) {
				ad = null;
			}
		}

		return ad;
	}

	public CacheableVastObject getProcessingCacheableVastObject(int providerId, Integer placementId) {

		CacheableVastObject ad = processingAds.get(new AdAdapterIdentifier(providerId, placementId));
		if (ad != null && ad.isConsumed()) {
			ad = null;
		}

		if (placementId != null && ad == null) {
			// Fall back to the untargeted ad for this provider
			ad = processingAds.get(new AdAdapterIdentifier(providerId, null));
			if (ad != null && ad.isConsumed()) {
				ad = null;
			}
		}

		return ad;
	}

	/**
	 * The stored ad is preferred, then the processing one. Expiry is checked only here, because
	 * the lookups filter out consumed ads but not expired ones.
	 */
	public boolean hasContent(AdAdapterIdentifier id) {
		boolean hasContent = false;
		CacheableVastObject storedVastObject = getStoredCacheableVastObject(id.adapterId, id.zoneId);
		CacheableVastObject processingVastObject = getProcessingCacheableVastObject(id.adapterId, id.zoneId);
		if (storedVastObject != null && !storedVastObject.isConsumed() && !storedVastObject.isExpired()) {
			hasContent = true;
		} else if (processingVastObject != null && !processingVastObject.isConsumed() && !processingVastObject.isExpired()) {
			hasContent = true;
		}
		return hasContent;
	}
	
	/**
	 * The ad is marked consumed before being removed, so it stays excluded from lookups even under
	 * keys that removeAdBody leaves in place.
	 */
	public void onContentConsumed(CacheableVastObject vastObject){
		vastObject.consume();
		removeAdBody(vastObject);
	}

	public boolean requestLoad(CacheableVastObject co) {
		return vastCacheManager.loadOnDemand(co);
	}

	/**
	 * Processing entries are added second, so they override stored ones under the same key. An
	 * OutOfMemoryError clears only the processing map, any other exception clears both, and both
	 * cases return an empty map.
	 */
	public HashMap<AdAdapterIdentifier, CacheableVastObject> getCurrentAds() {
		try {
			HashMap<AdAdapterIdentifier, CacheableVastObject> ads = new HashMap<>();
			ads.putAll(storedAds);
			ads.putAll(processingAds);
			return ads;
		} catch (OutOfMemoryError oome) {
			// Drop the processing ads to free memory
			processingAds.clear();
		} catch (Exception e) {
			processingAds.clear();
			storedAds.clear();
		}
		return new HashMap<>();
	}

	/**
	 * Lists the ids in the cache manager's priority list that lack any unconsumed, unexpired ad,
	 * stored or processing.
	 */
	public HashSet<AdAdapterIdentifier> getAdaptersNeedingContent() {
		HashSet<AdAdapterIdentifier> needingContent = new HashSet<>();
		for (AdAdapterIdentifier id : vastCacheManager.getPriorityList()) {
			if (!hasContent(id)) {
				needingContent.add(id);
			}
		}
		return needingContent;
	}
}
