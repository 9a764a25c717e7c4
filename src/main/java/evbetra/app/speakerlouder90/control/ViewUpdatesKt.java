/*
 * Static helpers that drive an AdvanceBoostFragment's booster and volume widgets. They read stored
 * levels from the fragment's system boost and system volume objects, place the knobs, rotate the
 * indicator images, write percentage labels and save the on/off switches in SessionManager.
 * updateState restores both switches from saved flags. updateBoostState then reapplies the saved
 * boost, redraws the boost view and hands off to updateBoostService, which either messages a
 * running service or calls ServiceController.updateService. Widget updates are skipped whenever a
 * view or the host activity is null.
 */
package evbetra.app.speakerlouder90.control;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import evbetra.app.speakerlouder90.R;
import evbetra.app.speakerlouder90.activities.MainActivity;
import evbetra.app.speakerlouder90.helpers.ServiceController;
import evbetra.app.speakerlouder90.fragments.AdvanceBoostFragment;
import evbetra.app.speakerlouder90.ui.AnalogController;
import evbetra.app.speakerlouder90.utils.DebugLog;
import evbetra.app.speakerlouder90.utils.SessionManager;

import kotlin.jvm.internal.Intrinsics;

public final class ViewUpdatesKt {

    public static final void updateBoost(final AdvanceBoostFragment paramAdvanceBoostFragment) {
        Intrinsics.checkNotNullParameter(paramAdvanceBoostFragment,"$this$updateBoost");
        final AnalogController boosterKnob=paramAdvanceBoostFragment.getBoosterKnob();
        if (boosterKnob != null) {
            // The knob is set one step above the stored knob value. The indicator and label then
            // use whatever progress the knob reports after this call, or 0 when there is no knob.
            boosterKnob.setProgress(paramAdvanceBoostFragment.getSystemBoost().getBoost()+1);
        }
        updateBoostView(paramAdvanceBoostFragment,(boosterKnob != null) ? boosterKnob.getProgress() : 0);
    }
    public static final void updateBoostView(final AdvanceBoostFragment paramAdvanceBoostFragment,final int progress) {
        Intrinsics.checkNotNullParameter(paramAdvanceBoostFragment,"$this$updateBoost");
        final ImageView boosterIndicator=paramAdvanceBoostFragment.getBoosterIndicator();
        if (boosterIndicator != null) {
            // Rotation is linear in progress: 0 gives -150 degrees and 50 gives -150 + 290 = 140.
            boosterIndicator.setRotation(-150 + progress * 5.8f);
        }
        final StringBuilder append=new StringBuilder();
        final Resources resources;
        final Activity activity=paramAdvanceBoostFragment.getActivity();
        String s;
        if(activity==null|| (resources=activity.getResources())==null)
        {
            // Without an attached activity the label prefix is null, which StringBuilder appends
            // as the text "null".
            s=null;
        }
        else
            {
            s=resources.getString(R.string.booster);

            }
        // The percentage is progress/50 scaled to 100, truncated to int and then reduced by 2.
        // Progress 50 gives 98, and progress 25 gives 48.
        final String string=append.append(s).append(' ').append((int)(progress / 50.0f * 100) - 2).toString();
        final TextView boosterText=paramAdvanceBoostFragment.getBoosterText();
        if (boosterText != null) {
            boosterText.setText(string);
        }
    }

    public static final void updateBoostService(final AdvanceBoostFragment paramAdvanceBoostFragment, final boolean equalizerChanged) {
        Intrinsics.checkNotNullParameter(paramAdvanceBoostFragment,"$this$updateBoostService");
        final FragmentActivity activity = paramAdvanceBoostFragment.getActivity();
        final MainActivity mainActivity = activity instanceof MainActivity ? (MainActivity) activity : null;
        boolean serviceNeeded = true;
        // The service is messaged only when the host is a MainActivity whose service is already
        // running. Otherwise updateService receives a flag instead.
        if (mainActivity != null && ServiceController.isMyServiceRunning(mainActivity)) {
            DebugLog.log(paramAdvanceBoostFragment.getContext(), paramAdvanceBoostFragment.getLogTag(), "updateBoostService", "sendMessage");
            // The host activity is looked up again before each call, and each call is skipped if
            // the host is not a MainActivity at that moment.
            final FragmentActivity activity2 = paramAdvanceBoostFragment.getActivity();
            final MainActivity mainActivity2 = activity2 instanceof MainActivity ? (MainActivity) activity2 : null;
            // Bind to the service first if the activity holds no connection to it yet
            if ((mainActivity2 != null ? mainActivity2.getMessenger() : null) == null) {
                final FragmentActivity activity3 = paramAdvanceBoostFragment.getActivity();
                final MainActivity mainActivity3 = activity3 instanceof MainActivity ? (MainActivity) activity3 : null;
                if (mainActivity3 != null) {
                    ServiceController.bind(mainActivity3);
                }
            }
            // A true equalizerChanged sends code 3 alone. Otherwise code 2 is sent and the
            // notification is refreshed.
            if (equalizerChanged) {
                final FragmentActivity activity3 = paramAdvanceBoostFragment.getActivity();
                final MainActivity mainActivity3 = activity3 instanceof MainActivity ? (MainActivity) activity3 : null;
                if (mainActivity3 != null) {
                    ServiceController.sendMessage(mainActivity3, 3, 0, 0);
                }
            } else {
                final FragmentActivity activity3 = paramAdvanceBoostFragment.getActivity();
                final MainActivity mainActivity3 = activity3 instanceof MainActivity ? (MainActivity) activity3 : null;
                if (mainActivity3 != null) {
                    ServiceController.sendMessage(mainActivity3, 2, 0, 0);
                }
                final FragmentActivity activity4 = paramAdvanceBoostFragment.getActivity();
                final MainActivity mainActivity4 = activity4 instanceof MainActivity ? (MainActivity) activity4 : null;
                if (mainActivity4 != null) {
                    ServiceController.updateNotification(mainActivity4);
                }
            }
        } else {
            DebugLog.log(paramAdvanceBoostFragment.getContext(), paramAdvanceBoostFragment.getLogTag(), "updateBoostService",
                    "UpdateService " + paramAdvanceBoostFragment.getSetting().hasBoost() + " || " + paramAdvanceBoostFragment.getSetting().isActive());
            final FragmentActivity activity2 = paramAdvanceBoostFragment.getActivity();
            final MainActivity mainActivity2 = activity2 instanceof MainActivity ? (MainActivity) activity2 : null;
            if (mainActivity2 != null) {
                // serviceNeeded stays true if either hasBoost or isActive is true. It turns false
                // only when both are false.
                if (!paramAdvanceBoostFragment.getSetting().hasBoost()) {
                    if (!paramAdvanceBoostFragment.getSetting().isActive()) {
                        serviceNeeded = false;
                    }
                }
                ServiceController.updateService(mainActivity2, serviceNeeded);
            }
        }
    }

    /**
     * When bit 0 of mask is set, the flag is replaced by false whatever was passed.
     */
    public static /* synthetic */ void updateBoostServiceDefault(AdvanceBoostFragment paramAdvanceBoostFragment, boolean equalizerChanged, int mask, Object unused) {
        if ((mask & 1) != 0) {
            equalizerChanged = false;
        }
        ViewUpdatesKt.updateBoostService(paramAdvanceBoostFragment, equalizerChanged);
    }
    /**
     * turnOff true shows the off icon and stores booster_state false. turnOff false shows the on
     * icon and stores true.
     */
    public static final void updateBoostState(final AdvanceBoostFragment advanceBoostFragment, final boolean turnOff){
        Intrinsics.checkNotNullParameter(advanceBoostFragment,"$this$updateBoostState");
        if(turnOff){
            final ImageView boostStateIcon=advanceBoostFragment.getBoostStateIcon();
            if(boostStateIcon!=null)
            {
                boostStateIcon.setImageResource(R.drawable.button_off);
            }
            advanceBoostFragment.getSessionManager().putBoolean("booster_state",false);
        }
        else{
            final ImageView boostStateIcon=advanceBoostFragment.getBoostStateIcon();
            if(boostStateIcon!=null)
            {
                boostStateIcon.setImageResource(R.drawable.button_on);
            }
            advanceBoostFragment.getSessionManager().putBoolean("booster_state",true);
        }
        // Writes the saved knob value back through setBoost, so the derived boost level and the
        // equalizer settings are recomputed after the state change. The knob is then redrawn from
        // storage.
        advanceBoostFragment.getSystemBoost().setBoost(advanceBoostFragment.getSystemBoost().getBoost());
        ViewUpdatesKt.updateBoost(advanceBoostFragment);
        final Context context=advanceBoostFragment.getContext();
        final String logTag=advanceBoostFragment.getLogTag();
        DebugLog.log(context,logTag,"updateBoostState", "");
        // Mask 1 forces equalizerChanged to false. A running service therefore gets code 2 plus a
        // notification refresh, never code 3, from this path.
        updateBoostServiceDefault(advanceBoostFragment,false,1,null);
    }
    public static final void updateState(final AdvanceBoostFragment advanceBoostFragment){
        Intrinsics.checkNotNullParameter(advanceBoostFragment,"$this$updateState");
        // A stored true for volume_state means unmuted, so updateVolumeState is passed false, and
        // each branch writes the same flag back.
        if(SessionManager.getBoolean$default(advanceBoostFragment.getSessionManager(),"volume_state",false,2,null)){
            updateVolumeState(advanceBoostFragment,false);
        }
        else
        {
            updateVolumeState(advanceBoostFragment,true);
        }
        final SessionManager sessionManager=advanceBoostFragment.getSessionManager();
        // booster_state defaults to true here, so with no saved flag the booster is shown on and
        // turnOff is false.
        if(sessionManager.getBoolean("booster_state",true)){
            updateBoostState(advanceBoostFragment,false);
        }
        else
        updateBoostState(advanceBoostFragment,true);
    }
    public static final void updateVol(final AdvanceBoostFragment paramAdvanceBoostFragment) {
        Intrinsics.checkNotNullParameter(paramAdvanceBoostFragment,"$this$updateVol");
        final AnalogController volumeKnob=paramAdvanceBoostFragment.getVolumeKnob();
        if (volumeKnob != null) {
            // As with boost, the knob is placed one above the stored level and the view follows
            // the knob's resulting progress.
            volumeKnob.setProgress(paramAdvanceBoostFragment.getSystemVol().getVolumeLevel() + 1);
        }
        updateVolView(paramAdvanceBoostFragment,(volumeKnob != null) ? volumeKnob.getProgress() : 0);
    }
    public static final void updateVolView(final AdvanceBoostFragment paramAdvanceBoostFragment,final int progress) {
        Intrinsics.checkNotNullParameter(paramAdvanceBoostFragment,"$this$updateVol");
        final ImageView volumeIndicator=paramAdvanceBoostFragment.getVolumeIndicator();
        if (volumeIndicator != null) {
            // Same rotation and percentage formulas as updateBoostView, with the volume label
            // prefix instead.
            volumeIndicator.setRotation(-150 + progress * 5.8f);
        }
        final StringBuilder append=new StringBuilder();
        final Resources resources;
        final Activity activity=paramAdvanceBoostFragment.getActivity();
        String s;
        if (activity == null || (resources = activity.getResources()) == null) {
            s = null;
        }
        else {
            s = resources.getString(R.string.volume);
        }
        final String string=append.append(s).append(' ').append((int)(progress / 50.0f * 100) - 2).toString();
        final TextView volumeText=paramAdvanceBoostFragment.getVolumeText();
        if (volumeText != null) {
            volumeText.setText(string);
        }
    }
    /**
     * mute true shows the off icon and stores volume_state false, so the stored flag means sound
     * on. The actual mute is applied through the system volume object after the flag is saved.
     */
    public static final void updateVolumeState(final AdvanceBoostFragment paramAdvanceBoostFragment,final boolean mute) {
        Intrinsics.checkNotNullParameter(paramAdvanceBoostFragment,"$this$updateVolumeState");
        final ImageView muteStateIcon=paramAdvanceBoostFragment.getMuteStateIcon();
        if (mute) {
            if (muteStateIcon != null) {
                muteStateIcon.setImageResource(R.drawable.button_off);
            }
            paramAdvanceBoostFragment.getSessionManager().putBoolean("volume_state", false);
        }
        else {
            if (muteStateIcon != null) {
                muteStateIcon.setImageResource(R.drawable.button_on);
            }
            paramAdvanceBoostFragment.getSessionManager().putBoolean("volume_state", true);
        }
        paramAdvanceBoostFragment.getSystemVol().setMute(mute);
    }
}
