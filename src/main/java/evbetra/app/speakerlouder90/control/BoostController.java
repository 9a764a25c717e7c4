package evbetra.app.speakerlouder90.control;

import android.util.Log;

import evbetra.app.speakerlouder90.utils.SessionManager;

import kotlin.jvm.internal.Intrinsics;

/**
 * Single process-wide instance. Only the managers passed to the first getOrCreate call are kept;
 * later calls return that instance and ignore their arguments.
 */
public final class BoostController {

    public static final Factory factory=new Factory();

    private final EqualizerManager settings;

    private final SessionManager sessionManager;

    private BoostController(final EqualizerManager paramEqualizerManager, final SessionManager paramSessionManager) {
        this.settings=paramEqualizerManager;
        this.sessionManager=paramSessionManager;
    }
    private static BoostController instance;

    public static final BoostController getInstance() {
        return BoostController.instance;
    }

    public static final void setInstance(final BoostController value) {
        BoostController.instance=value;
    }

    static public final class Factory {

        private Factory(){}

        public final BoostController getOrCreate(final EqualizerManager paramEqualizerManager, final SessionManager paramSessionManager){
            Intrinsics.checkNotNullParameter(paramEqualizerManager,"settings");
            Intrinsics.checkNotNullParameter(paramSessionManager,"sessionManager");
            if(getInstance()==null) {
                setInstance(new BoostController(paramEqualizerManager, paramSessionManager));
            }
            final BoostController instance=getInstance();
            Intrinsics.checkNotNull(instance);
            return instance;
        }
    }

    /**
     * Maps the knob range 0..50 linearly onto 0..1500, multiplying before dividing so integer
     * truncation happens once: 25 gives 750 and 1 gives 30.
     */
    private int convertToBoost(final int paramInt) {
        return paramInt * 1500 / 50;
    }

    private int logError(final String paramString, final Exception paramException) {
        return Log.e(BoostController.class.getSimpleName(), paramString,paramException);
    }

    /*
       Converts the knob value to the system boost level and stores both values
     */

    public final void setBoost(final int paramInt) {
        // The knob value is kept under "boostVAlue" for getBoost, and the converted level under
        // "boost2". loadSettings runs last, after both writes.
        logError("UpdateSystemBoost "+paramInt, null);
        this.settings.boostValue=convertToBoost(paramInt);
        this.sessionManager.putInt("boost2", this.settings.boostValue);
        this.sessionManager.putInt("boostVAlue", paramInt);
        this.settings.loadSettings(this.sessionManager);
    }

    public final int getBoost() {
        SessionManager sessionManager=this.sessionManager;
        int i=0<<0;
        // Returns the raw knob value, not the converted level.
        int paramInt=SessionManager.getInt$default(sessionManager,"boostVAlue",0,2,null);
        int o=1&5;
        logError("Boost Value " +paramInt, null);
        return paramInt;
    }
}
