// Stand-in for the MSA OAID SDK (com.bun.miitmdid). This machine has no device ID service, so the
// stand-in answers as the SDK does on an unsupported device: InitSdk gives 1008612 ("device not
// supported"), or 1008616 while no certificate was set, and a permission request is denied.
package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IPermissionCallbackListener;

import java.util.Collections;

public final class MdidSdkHelper {
    private static boolean certSet = false;

    private MdidSdkHelper() {
    }

    /** Takes the app's certificate; only its PEM framing can be checked here. */
    public static boolean InitCert(Context context, String pem) {
        certSet = pem != null && pem.contains("-----BEGIN CERTIFICATE-----") && pem.contains("-----END CERTIFICATE-----");
        return certSet;
    }

    public static int InitSdk(Context context, boolean isDebug, boolean checkPermission, boolean forceInit,
                              boolean isSilent, IIdentifierListener listener) {
        return certSet ? 1008612 : 1008616;
    }

    public static void requestOAIDPermission(Context context, IPermissionCallbackListener listener) {
        listener.onDenied(Collections.singletonList("com.android.permission.GET_INSTALLED_APPS"));
    }
}
