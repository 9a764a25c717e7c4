/*
 * Shared wrapper over the music stream of AudioManager that scales a knob value against 50 into
 * stream volume steps and saves the raw knob value under "vol_level". The single instance comes
 * from the first getOrCreate call. getVolumeLevel returns the saved value, except once after
 * AppSettings flags a pending sync, when it derives the value from the live stream volume.
 */
package evbetra.app.speakerlouder90.control;

import android.media.AudioManager;

import evbetra.app.speakerlouder90.utils.AppSettings;
import evbetra.app.speakerlouder90.utils.SessionManager;

import kotlin.jvm.internal.Intrinsics;

public final class VolumeController {

    private final AudioManager audioManager;

    public static final Factory factory=new Factory();

    private final SessionManager sessionManager;

    private VolumeController(final AudioManager audioManager, final SessionManager sessionManager) {
        this.audioManager = audioManager;
        this.sessionManager = sessionManager;
    }

    private static VolumeController instance;

    public static final VolumeController getInstance() {
        return VolumeController.instance;
    }

    public static final void setInstance(final VolumeController value) {
        VolumeController.instance=value;
    }

    static public final class Factory
    {

        private Factory(){
        }
        /**
         * Only the first call's AudioManager and SessionManager are kept, and later arguments are
         * ignored.
         */
        public final VolumeController getOrCreate(final AudioManager audioManager, final SessionManager sessionManager) {
            Intrinsics.checkNotNullParameter(audioManager,"am");
            Intrinsics.checkNotNullParameter(sessionManager,"sessionManager");
            if(getInstance()==null) {
                setInstance(new VolumeController(audioManager, sessionManager));
            }
            final VolumeController instance=getInstance();
            Intrinsics.checkNotNull(instance);
            return instance;
        }
    }

    private int scaleVolume(final int knobValue, final int maxVolume) {
        // Zero or negative knob values give step 0, and any positive value gives at least 1. With
        // max 15, knob 1 gives 15/50 = 0, which is raised to 1, and knob 25 gives 7.
        if (knobValue <= 0)
            return 0;

        int result=maxVolume*knobValue/50;
        if (result == 0)
            result = 1;

        return result;
    }

    private int getMaxVolume() {
        return this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    private int getCurrentVolume() {
        return this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public final AudioManager getAudioManager() {
        return this.audioManager;
    }

    public final void setMute(final boolean mute) {
        this.audioManager.setStreamMute(AudioManager.STREAM_MUSIC, mute);
    }

    public final void setVolumeLevel(final int knobValue) {
        // The raw knob value is stored rather than the scaled step, so getVolumeLevel can return
        // it unchanged.
        this.sessionManager.putInt("vol_level", knobValue);
        this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, scaleVolume(knobValue, getMaxVolume()), 0);
    }

    public final int getVolumeLevel() {
        int result;
        final AppSettings appSettings=AppSettings.INSTANCE;
        if (appSettings.isVolumeSyncPending()) {
            // The flag is cleared first, so only one call uses the live volume. Current 7 of max
            // 15 gives 7*50/15 = 23.
            appSettings.setVolumeSyncPending(false);
            result=getCurrentVolume() * 50 / getMaxVolume();
        } else {
            result = SessionManager.getInt$default(this.sessionManager,"vol_level",0,2, null);
        }
        return result;
    }
}
