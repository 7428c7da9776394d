// Stand-in for Huawei's AdvertisingIdClient (an ad-ID service of HMS Core, not served by a
// registry). HMS Core is not on this machine, so both calls fail as the client does without it.
package com.huawei.hms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public final class AdvertisingIdClient {
    private AdvertisingIdClient() {
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        public Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() { return id; }

        public boolean isLimitAdTrackingEnabled() { return limitAdTrackingEnabled; }
    }

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        throw new IOException("HMS Core is not installed");
    }

    public static boolean verifyAdId(Context context, String adId, boolean limitTracking) throws IOException {
        throw new IOException("HMS Core is not installed");
    }
}
