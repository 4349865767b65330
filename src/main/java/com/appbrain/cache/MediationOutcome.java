/*
 * Names the two ways a network ends without an ad, and converts each to the ResultStatus of the
 * same name, e.g. NO_FILL to NO_FILL.
 */
package com.appbrain.cache;

import com.appbrain.messages.Mediation;

/**
 * How a mediated network ended without showing an ad.
 */
enum MediationOutcome {
    NO_FILL,
    ERROR;

    Mediation.ResultStatus toResultStatus() {
        return Mediation.ResultStatus.valueOf(name());
    }
}
