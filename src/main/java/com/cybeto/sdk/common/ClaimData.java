/*
 * Builds and checks signed reward claims. One constructor signs a new claim for an advertiser app
 * and publisher at the current time; the other parses claim JSON and accepts it only when the hash
 * recomputed from source, publisher ID, timestamp and amount equals the sent signature. toJson
 * writes the same keys the parsing constructor reads, so a serialized claim can be checked again
 * with the same publisher ID.
 */
package com.cybeto.sdk.common;

import com.cybeto.sdk.common.util.Preconditions;
import com.cybeto.sdk.common.util.Utils;

import java.security.SignatureException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Claim postback result serialization. The class is immutable. So after it is
 * constructed you can't change any of its fields.
 * 
 */
public final class ClaimData implements NonObfuscatable {

    /**
     * Query field name to look for claim data json in request query.
     */
    public static final String URI_QUERY_FIELD = "bee7claimdata";

    /**
     * Serialized under the JSON key "source", while points go under "amount".
     */
    private String appId;
    private long timestamp;
    private int points;
    private String signature;
    /**
     * Set only by the parsing constructor; a claim created from IDs always has false.
     */
    private boolean hidden;

    /**
     * Create new instance.
     * 
     * @param advertiserId advertiser app ID
     * @param publisherId publisher ID
     * @param points reward points to claim
     */
    public ClaimData(String advertiserId, String publisherId, int points) {
        // Validation runs before anything is hashed; points must be at least 1.
        Preconditions.checkNotNull(advertiserId, "advertiserId must not be empty");
        Preconditions.checkNotNull(publisherId, "publisherId must not be empty");
        Preconditions.checkArgument(points > 0, "points must be > 0");

        this.appId = advertiserId;
        this.timestamp = System.currentTimeMillis();
        this.points = points;
        // The publisher ID goes only into the hash and is not stored. Example: "a1", "p2",
        // timestamp 1000 and 5 points hash the string "a1p210005".
        this.signature = Utils.encodeToSha1(this.appId + publisherId + timestamp + points);
    }

    /**
     * Init from JSON, checking the signature.
     * 
     * @param json that was sent
     * @param publisherId publisher ID
     * @throws JSONException on error
     * @throws SignatureException when sha1 does not match
     */
    public ClaimData(String json, String publisherId) throws JSONException, SignatureException {
        // The publisher ID is not in the JSON; the caller supplies it. A missing "source",
        // "timestamp", "amount" or "signature" makes the org.json getters throw JSONException,
        // while "hidden" defaults to false.
        JSONObject jsonObject = new JSONObject(json);

        String source = jsonObject.getString("source");
        long timestamp = jsonObject.getLong("timestamp");
        int points = jsonObject.getInt("amount");
        String signature = jsonObject.getString("signature");
        boolean hidden = jsonObject.optBoolean("hidden", false);

        String targetSignature = Utils.encodeToSha1(source + publisherId + timestamp + points);
        // Fields are assigned only after the signature matches, so a mismatch leaves no partly
        // filled object.
        if (!targetSignature.equals(signature)) {
            throw new SignatureException();
        }

        this.appId = source;
        this.timestamp = timestamp;
        this.points = points;
        this.signature = signature;
        this.hidden = hidden;
    }

    /**
     * Gets app ID provided through constructor.
     * @return app ID
     */
    public String getAppId() {
        return appId;
    }

    /**
     * Gets time stamp in ms established during construction.
     * @return time stamp
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Gets number of points.
     * @return points
     */
    public int getPoints() {
        return points;
    }

    /**
     * Gets signature produced by construction.
     * @return SHA1
     */
    public String getSignature() {
        return signature;
    }

    public boolean isHidden() {
        return hidden;
    }

    /**
     * @return JSON-serialization of current object.
     */
    public JSONObject toJson() {
        // All values are strings, numbers or booleans, which put accepts, so the catch is not
        // expected to run.
        JSONObject json = new JSONObject();
        try {
            json.put("source", appId);
            json.put("timestamp", timestamp);
            json.put("amount", points);
            json.put("signature", signature);
            json.put("hidden", hidden);
        } catch (JSONException e) {
            // impossible exception
            throw new InternalError("Got impossible JSONException");
        }
        return json;
    }

    @Override
    public String toString() {
        try {
            return toJson().toString(4);
        } catch (JSONException e) {
            throw new InternalError("Got impossible JSONException");
        }
    }

}
