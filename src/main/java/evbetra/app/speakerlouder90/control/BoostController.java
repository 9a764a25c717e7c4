/*
 * Keeps one shared controller that turns a booster knob position into a boost level, saves both
 * numbers through SessionManager, and has the EqualizerManager reload its settings from that
 * store. The instance is made by the first getOrCreate call and held in a static field. getBoost
 * returns the saved knob value, not the derived level.
 */
package evbetra.app.speakerlouder90.control;

import android.util.Log;

import evbetra.app.speakerlouder90.utils.SessionManager;

import kotlin.jvm.internal.Intrinsics;

public final class BoostController {

    public static final Factory factory=new Factory();

    private final EqualizerManager settings;

    private final SessionManager sessionManager;

    private BoostController(final EqualizerManager settings, final SessionManager sessionManager) {
        this.settings=settings;
        this.sessionManager=sessionManager;
    }
    /**
     * Null until the first getOrCreate call stores an instance here.
     */
    private static BoostController instance;

    public static final BoostController getInstance() {
        return BoostController.instance;
    }

    public static final void setInstance(final BoostController value) {
        BoostController.instance=value;
    }

    static public final class Factory {

        private Factory(){}

        /**
         * Arguments are used only when no instance exists yet. Later calls return the first
         * instance and ignore what they pass.
         */
        public final BoostController getOrCreate(final EqualizerManager settings, final SessionManager sessionManager){
            Intrinsics.checkNotNullParameter(settings,"settings");
            Intrinsics.checkNotNullParameter(sessionManager,"sessionManager");
            if(getInstance()==null) {
                setInstance(new BoostController(settings, sessionManager));
            }
            final BoostController instance=getInstance();
            Intrinsics.checkNotNull(instance);
            return instance;
        }
    }

    private int convertToBoost(final int knobValue) {
        // Multiplies before the integer division. Knob 25 gives 25*1500/50 = 750, and knob 1 gives
        // 30.
        return knobValue * 1500 / 50;
    }

    private int logError(final String message, final Exception exception) {
        return Log.e(BoostController.class.getSimpleName(), message, exception);
    }

    /*
       Converts the knob value to the system boost level and stores both values
     */

    public final void setBoost(final int knobValue) {
        logError("UpdateSystemBoost "+knobValue, null);
        this.settings.boostValue=convertToBoost(knobValue);
        this.sessionManager.putInt("boost2", this.settings.boostValue);
        this.sessionManager.putInt("boostVAlue", knobValue);
        // The reload runs after both puts, so the manager reads the values just stored.
        this.settings.loadSettings(this.sessionManager);
    }

    public final int getBoost() {
        int knobValue=SessionManager.getInt$default(this.sessionManager,"boostVAlue",0,2,null);
        logError("Boost Value " +knobValue, null);
        return knobValue;
    }
}
