/* Stand-in for Google Mobile Ads (an ad service): no ad ever fills, so every load ends in this error. */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public final class LoadAdError {
    public static final int ERROR_CODE_NO_FILL = 3;

    private final int code;
    private final String message;

    public LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "LoadAdError(code=" + code + ", message=" + message + ")";
    }

    /** Posts a no-fill answer on the main thread, as the ad service answers a load it cannot fill. */
    public static void postNoFill(java.util.function.Consumer<LoadAdError> callback) {
        // postNoFill has no counterpart in the real class; its code and message are fixed here.
        new Handler(Looper.getMainLooper()).post(() -> callback.accept(new LoadAdError(ERROR_CODE_NO_FILL, "No fill.")));
    }
}
