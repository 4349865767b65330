/*
 * Builds the server's AdInfo message from a slot index and an ad type, passing null through so
 * that a caller can send no ad info.
 */
package com.appbrain.cache;

import com.appbrain.AdId;
import com.appbrain.model.Ads;

/**
 * Turns an AdId and ad type into the AdInfo sent to the server.
 */
final class AdInfoResolver {

    private AdInfoResolver() {
    }

    /**
     * Returns null for a null AdId.
     */
    static Ads.AdInfo resolve(AdId adId, Ads.AdInfo.Type type) {
        if (adId == null) {
            return null;
        }
        return Ads.AdInfo.newBuilder().setType(type).setIndex(adId.getIndex()).build();
    }
}
