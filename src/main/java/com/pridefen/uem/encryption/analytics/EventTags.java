/*
 * Lists tag keys for analytics events. Each constant stores a readable label, fixed by the
 * constructor, that getValue returns.
 */
package com.pridefen.uem.encryption.analytics;

public enum EventTags {
    NETWORK_AVAILABILITY("Network available"),
    SDK_VERSION("Android"),
    API_TRUSTED("Network api trusted"),
    HTTP_URL_CONNECTION_PARAMS("HTTP url connection params"),
    HAS_CONNECTION("Has connection");

    private String value;

    EventTags(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
