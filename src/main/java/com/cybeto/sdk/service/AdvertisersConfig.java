/*
 * Holds advertiser settings parsed from a JSON config: a refresh interval in milliseconds, an
 * advertisers query, the installed advertisers list and whether sessions are enabled. Fields are
 * set once in a constructor, and the query and list stay null for the no-argument and null-JSON
 * cases.
 */
package com.cybeto.sdk.service;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.cybeto.sdk.publisher.PublisherConfiguration;

public class AdvertisersConfig {
	private static final String REFRESH_INTERVAL_KEY = "refreshInterval";
	private static final String INSTALLED_ADVERTISERS_KEY = "installedAdvertisers";
	private static final String ADVERTISERS_QUERY_KEY = "advertisersQuery";

	private final boolean sessionsEnabled;
	private final long refreshInterval;

	private PublisherConfiguration.AdvertisersQuery advertisersQuery;
	private List<PublisherConfiguration.Advertiser> installedAdvertisers;

	/**
	 * Defaults to sessions enabled and an 18-hour interval.
	 */
	public AdvertisersConfig() {
		this.sessionsEnabled = true;
		this.refreshInterval = 64800L * 1000L; // 18 hours in milliseconds
	}

	public AdvertisersConfig(JSONObject jconfig) throws JSONException,
			MalformedURLException {
		// A null config disables sessions but keeps the 18-hour interval.
		if (jconfig == null) {
			this.sessionsEnabled = false;
			this.refreshInterval = 18 * 60 * 60 * 1000L;
		} else {
			// The JSON value is in seconds, so 3600 becomes 3,600,000 ms; if the key is absent,
			// 64800 seconds is used.
			this.refreshInterval = jconfig.optLong(REFRESH_INTERVAL_KEY,
					18 * 60 * 60) * 1000;

			advertisersQuery = new PublisherConfiguration.AdvertisersQuery(jconfig.optJSONObject(ADVERTISERS_QUERY_KEY));
			JSONArray jinstalledAdvertisers = jconfig.optJSONArray(INSTALLED_ADVERTISERS_KEY);
			// Without the key the list stays null, not empty.
			if (jinstalledAdvertisers != null) {
				installedAdvertisers = new ArrayList<>(jinstalledAdvertisers.length());
				for (int i = 0; i < jinstalledAdvertisers.length(); i++) {
					JSONObject advJson  = (JSONObject) jinstalledAdvertisers.get(i);
					installedAdvertisers.add(new PublisherConfiguration.Advertiser(advJson, false));
				}
			}

			// Sessions are enabled only when the query is enabled and its details include
			// SESSIONS.
			sessionsEnabled = (advertisersQuery.isEnabled() && advertisersQuery.getDetails().contains(
					PublisherConfiguration.AdvertisersQuery.QueryField.SESSIONS));


		}
	}

	public boolean isSessionsEnabled() {
		return sessionsEnabled;
	}

	public long getRefreshInterval() {
		return refreshInterval;
	}

	public PublisherConfiguration.AdvertisersQuery getAdvertisersQuery() {
		return advertisersQuery;
	}

	/**
	 * May return null; see the constructors.
	 */
	public List<PublisherConfiguration.Advertiser> getInstalledAdvertisers() {
		return installedAdvertisers;
	}
}
