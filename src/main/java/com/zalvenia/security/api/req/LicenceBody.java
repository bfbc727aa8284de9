package com.zalvenia.security.api.req;

import com.google.gson.annotations.SerializedName;
import com.zalvenia.security.helpers.ZalveniaAccount;

/**
 * Gson request body. brand and product are always sent as "1".
 */
public class LicenceBody {
    @SerializedName("session_key")
    public String sessionKey;

    public String brand = "1";
    public String product = "1";

    public Device device;

    private class Device {
        @SerializedName("device_key")
        public String deviceKey;

        public Device(String deviceKey) { this.deviceKey = deviceKey; }
    }

    public LicenceBody(ZalveniaAccount za, String deviceKey) {
        // A null account leaves session_key null, which default Gson leaves out of the JSON.
        // device is always set.
        if (za != null)
            sessionKey = za.sessionKey;
        device = new Device(deviceKey);
    }
}
