/*
 * Drives a screen with two rotary knobs for system volume and boost, five vertical equalizer bars,
 * on/off labels for volume, booster and equalizer, and play, pause and skip buttons for a media
 * session. onCreateView binds the views, gets a SessionManager for "app_session" and the volume,
 * boost and equalizer controllers from the host MainActivity, then attaches listeners. Handlers
 * read flags such as volume_state, booster_state and eq_state, store band levels under equ_1 to
 * equ_5, and hand view and service updates to the ViewUpdatesKt and EqualizerUiKt helpers.
 * onResume and onHiddenChanged re-sync every widget from that state, and onResume also sets ad
 * visibility from the premiumpass flag, queues a one-time showcase tutorial and connects to the
 * player when no transport controls are held. The host must be a MainActivity, because the null
 * checks on the cast activity throw otherwise.
 */
package evbetra.app.speakerlouder90.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.res.Resources;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar;

import evbetra.app.speakerlouder90.R;
import evbetra.app.speakerlouder90.activities.MainActivity;
import evbetra.app.speakerlouder90.helpers.BillingHelper;
import evbetra.app.speakerlouder90.control.BoostController;
import evbetra.app.speakerlouder90.control.EqualizerManager;
import evbetra.app.speakerlouder90.control.EqualizerUiKt;
import evbetra.app.speakerlouder90.control.PlayerStateKt;
import evbetra.app.speakerlouder90.control.VolumeController;
import evbetra.app.speakerlouder90.control.ViewUpdatesKt;
import evbetra.app.speakerlouder90.ui.AnalogController;
import evbetra.app.speakerlouder90.utils.AppSettings;
import evbetra.app.speakerlouder90.utils.DebugLog;
import evbetra.app.speakerlouder90.utils.SessionManager;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.shape.RectangleShape;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;

/**
 * Both knobs report into the single onProgressChanged below, which tells them apart by the id each
 * knob was registered with in setupControllers.
 */
public final class AdvanceBoostFragment extends Fragment implements AnalogController.OnProgressChangedListener {
    private final String tag = "AdvanceBoostFragment";
    private TextView volumeOnLabel;
    public SessionManager sessionManager;
    /**
     * Starts true for each new instance, and showHints clears it, so the tutorial sequence is
     * queued at most once per instance, on its first onResume. The flag is not saved anywhere, so
     * a recreated fragment shows it again.
     */
    private boolean showTutorial = true;
    private HashMap cache;
    private AnalogController volumeKnob;
    private AnalogController boosterKnob;
    private ImageView volumeIndicator;
    private ImageView boosterIndicator;
    private TextView volumeText;
    private TextView boosterText;
    private ImageView muteStateIcon;
    private TextView volumeOffLabel;
    private TextView boosterOnLabel;
    private TextView boosterOffLabel;
    /**
     * systemVol, systemBoost and setting are assigned in setupControllers from the host activity;
     * their getters throw an uninitialized-property exception if read before that.
     */
    public VolumeController systemVol;
    public BoostController systemBoost;
    private ImageView playPauseButton;
    private ImageView forwardButton;
    private ImageView backButton;
    private Button removeAdsButton;
    private ImageView eqStateIcon;
    private TextView eqOffLabel;
    private TextView eqOnLabel;
    public EqualizerManager setting;
    private TextView eqLabel1;
    private TextView eqLabel2;
    private TextView eqLabel3;
    private TextView eqLabel4;
    private TextView eqLabel5;
    /**
     * One listener is attached to all five equalizer bars; it finds which bar moved by comparing
     * the SeekBar reference with each eqBar field.
     */
    private final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            Intrinsics.checkNotNullParameter(seekBar, "seekBar");

            if (fromUser) {
                // moving a band while the equalizer is off switches it on
                if (!SessionManager.getBoolean$default(getSessionManager(), "eq_state", false, 2, null)) {
                    TextView onLabel = eqOnLabel;
                    if (onLabel != null) {
                        // performClick runs the click listener set on eqOnLabel in setListeners,
                        // which, because eq_state is false, records a user action and calls
                        // applyEqState before the band value is stored below.
                        onLabel.performClick();
                    }

                }
            }

            // Only user drags are written back, so a setProgress call made in code to show a
            // stored level does not rewrite the same key.
            if (fromUser) {
                if (Intrinsics.areEqual(seekBar, getEqBar1())) {
                    // The stored level is the band minimum plus the bar position: if getMinLevel()
                    // returned -15 and the bar reads 20, equ_1 would be stored as 5, and position
                    // 0 always maps to the minimum.
                    getSessionManager().putInt("equ_1", getSetting().getMinLevel() + progress);

                } else if (Intrinsics.areEqual(seekBar, getEqBar2())) {
                    getSessionManager().putInt("equ_2", getSetting().getMinLevel() + progress);

                } else if (Intrinsics.areEqual(seekBar, getEqBar3())) {
                    getSessionManager().putInt("equ_3", getSetting().getMinLevel() + progress);

                } else if (Intrinsics.areEqual(seekBar, getEqBar4())) {
                    getSessionManager().putInt("equ_4", getSetting().getMinLevel() + progress);

                } else if (Intrinsics.areEqual(seekBar, getEqBar5())) {
                    getSessionManager().putInt("equ_5", getSetting().getMinLevel() + progress);
                }
            }
            DebugLog.log(getActivity(), getLogTag(), "boost_progress", String.valueOf(progress));

            // This runs on every progress change, including ones made in code with fromUser false,
            // so the service is updated even when nothing is stored.
            ViewUpdatesKt.updateBoostService(AdvanceBoostFragment.this, true);

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {


        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The user action is reported once when the finger lifts rather than on each progress
            // step of the drag; a null context or a host that is not a MainActivity throws here.
            Context context = getContext();
            Intrinsics.checkNotNull(context);
            Intrinsics.checkNotNullExpressionValue(context, "context!!");
            MainActivity mainActivity = getActivity() instanceof MainActivity ? (MainActivity) getActivity() : null;
            Intrinsics.checkNotNull(mainActivity);
            AppSettings.onUserAction(context, getSessionManager(), mainActivity.getGoogleAds());

        }
    };
    /**
     * The callback is returned by getCallback so it can be registered on a media controller; it
     * keeps the song title and play/pause icon in step with the remote player.
     */
    private final MediaController.Callback callback = new MediaController.Callback() {
        @Override
        public void onMetadataChanged(MediaMetadata metadata) {
            super.onMetadataChanged(metadata);
            updateTitle();
        }

        @Override
        public void onPlaybackStateChanged(PlaybackState state) {
            super.onPlaybackStateChanged(state);

            // Only the paused and playing states change the icon; a null state or any other state,
            // such as buffering or stopped, leaves the current icon as it is.
            if (state != null && state.getState() == PlaybackState.STATE_PAUSED) {
                ImageView imageView = playPauseButton;
                if (imageView == null) {
                    return;
                }
                imageView.setImageResource(R.drawable.play_on);

            } else if (state != null && state.getState() == PlaybackState.STATE_PLAYING) {
                ImageView imageView = playPauseButton;
                if (imageView == null) {
                    return;
                }
                imageView.setImageResource(R.drawable.pause_on);

            }

        }
    };
    private ImageView boostStateIcon;
    private VerticalSeekBar eqBar2;
    private VerticalSeekBar eqBar1;
    private VerticalSeekBar eqBar3;
    private VerticalSeekBar eqBar5;
    private VerticalSeekBar eqBar4;

    private MediaController controller;

    /**
     * play, pause, skip controls
     */
    private MediaController.TransportControls transportControls;

    public ComponentName componentsName;
    private TextView songTitleView;

    /**
     * Must run before setupControllers and setListeners, which read these fields; an id missing
     * from the layout leaves its field null, and later code checks each view for null before use.
     */
    private final void bindViews(View view) {
        DebugLog.log(this.getContext(), tag, "onCreate", "1");
        volumeKnob = view.findViewById(R.id.analog_volume);
        boosterKnob = view.findViewById(R.id.analog_booster);
        volumeIndicator = view.findViewById(R.id.iv_volume_indicator);
        boosterIndicator = view.findViewById(R.id.iv_booster_indicator);
        volumeText = view.findViewById(R.id.tv_volume);
        boosterText = view.findViewById(R.id.tv_booster);
        muteStateIcon = view.findViewById(R.id.iv_mute_state);
        boostStateIcon = view.findViewById(R.id.iv_boost_state);
        volumeOffLabel = view.findViewById(R.id.tv_volume_off);
        volumeOnLabel = view.findViewById(R.id.tv_volume_on);
        boosterOffLabel = view.findViewById(R.id.tv_booster_off);
        boosterOnLabel = view.findViewById(R.id.tv_booster_on);
        playPauseButton = view.findViewById(R.id.iv_play_pause);
        backButton = view.findViewById(R.id.iv_bwd);
        forwardButton = view.findViewById(R.id.iv_fwd);
        songTitleView = view.findViewById(R.id.tv_song_title);
        TextView titleView = songTitleView;
        if (titleView != null) {
            // selected so that a long title scrolls
            titleView.setSelected(true);
        }
        removeAdsButton = view.findViewById(R.id.btn_removeAds);
        eqStateIcon = view.findViewById(R.id.iv_eq_state);
        eqOffLabel = view.findViewById(R.id.tv_eq_off);
        eqOnLabel = view.findViewById(R.id.tv_eq_on);
        eqLabel1 = view.findViewById(R.id.tv_eq_1);
        eqLabel2 = view.findViewById(R.id.tv_eq_2);
        eqLabel3 = view.findViewById(R.id.tv_eq_3);
        eqLabel4 = view.findViewById(R.id.tv_eq_4);
        eqLabel5 = view.findViewById(R.id.tv_eq_5);
        eqBar1 = view.findViewById(R.id.seekBar1);
        eqBar2 = view.findViewById(R.id.seekBar2);
        eqBar3 = view.findViewById(R.id.seekBar3);
        eqBar4 = view.findViewById(R.id.seekBar4);
        eqBar5 = view.findViewById(R.id.seekBar5);


    }

    /**
     * Reads context and activity at call time, so it must run while the fragment is attached, as
     * it is from onCreateView; it throws if either is null or the host is not a MainActivity.
     */
    private final void setupControllers() {
        SessionManager.Companion companion = SessionManager.Companion;
        Context context = getContext();
        Intrinsics.checkNotNull(context);
        Intrinsics.checkNotNullExpressionValue(context, "context!!");
        sessionManager = companion.getInstance(context, "app_session");

        MainActivity mainActivity = getActivity() instanceof MainActivity ? (MainActivity) getActivity() : null;
        Intrinsics.checkNotNull(mainActivity);
        setting = mainActivity.getSettings();

        mainActivity = getActivity() instanceof MainActivity ? (MainActivity) getActivity() : null;
        Intrinsics.checkNotNull(mainActivity);
        systemVol = mainActivity.getSystemVol();

        mainActivity = getActivity() instanceof MainActivity ? (MainActivity) getActivity() : null;
        Intrinsics.checkNotNull(mainActivity);
        systemBoost = mainActivity.getSystemBoost();

        AnalogController knob;
        // From API 23 getColor takes the context theme; older releases use the one-argument form,
        // which has no theme parameter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            knob = volumeKnob;
            if (knob != null) {
                Resources resources = getResources();
                Context themeContext = getContext();
                knob.setSelectedColor(resources.getColor(R.color.theme_blue, themeContext != null ? themeContext.getTheme() : null));
            }

            knob = boosterKnob;
            if (knob != null) {
                Resources resources = getResources();
                Context themeContext = getContext();
                knob.setSelectedColor(resources.getColor(R.color.pink, themeContext != null ? themeContext.getTheme() : null));
            }
        } else {
            knob = volumeKnob;
            if (knob != null) {
                knob.setSelectedColor(getResources().getColor(R.color.theme_blue));
            }

            knob = boosterKnob;
            if (knob != null) {
                knob.setSelectedColor(getResources().getColor(R.color.pink));
            }
        }

        // id 1 is the volume knob, id 2 the booster knob
        knob = volumeKnob;
        if (knob != null) {
            // Registering the fragment as listener means knob moves go straight into
            // onProgressChanged with the given id.
            knob.setOnProgressChangedListener(this, 1);
        }

        knob = boosterKnob;
        if (knob != null) {
            knob.setOnProgressChangedListener(this, 2);
        }
    }

    /**
     * Re-syncs the equalizer widgets from stored state and then the play/pause icon; it is called
     * after refreshControls from both onResume and onHiddenChanged.
     */
    private final void updateAll() {
        EqualizerUiKt.toggleEqState(this);
        EqualizerUiKt.setSeekBarMax(this);
        EqualizerUiKt.updateEqLabels(this);
        EqualizerUiKt.updateEqSeekBars(this);
        updatePlayPauseIcon();
    }

    private final void updatePlayPauseIcon() {
        if (systemVol == null) {
            Intrinsics.throwUninitializedPropertyAccessException("systemVol");
            throw null;
        }

        ImageView imageView;
        // isMusicActive reports whether any music stream is playing on the device, not only the
        // session held in controller, so the icon can show pause before a player is connected.
        if (systemVol.getAudioManager().isMusicActive()) {
            imageView = playPauseButton;
            if (imageView == null) {
                return;
            }
            imageView.setImageResource(R.drawable.pause_on);

        } else {
            imageView = playPauseButton;
            if (imageView == null) {
                return;
            }
            imageView.setImageResource(R.drawable.play_on);

        }

    }

    /**
     * Does nothing until setController has supplied a controller; it is called from the metadata
     * callback and from each connectToPlayer completion block.
     */
    private final void updateTitle() {
        MediaController mediaController = controller;
        if (mediaController != null) {
            TextView songTitle = songTitleView;
            if (songTitle != null) {
                MediaMetadata metadata = mediaController.getMetadata();
                // Missing metadata sets the text to null, which clears the shown title.
                songTitle.setText(metadata != null ? metadata.getText(MediaMetadata.METADATA_KEY_TITLE) : null);
            }
        }

    }

    /**
     * Builds the showcase sequence held by the host activity: first the contact support icon, then
     * the options icon, and, only while the remove-ads button is visible, a final item on that
     * button. It throws if the host is missing or has no sequence.
     */
    private final void showHints() {
        MainActivity mainActivity = getActivity() instanceof MainActivity ? (MainActivity) getActivity() : null;
        MaterialShowcaseSequence sequence = mainActivity != null ? mainActivity.getShowcaseView() : null;
        Intrinsics.checkNotNull(sequence);
        mainActivity = getActivity() instanceof MainActivity ? (MainActivity) getActivity() : null;
        sequence.addSequenceItem(mainActivity != null ? mainActivity.getContactSupportIcon() : null, this.getString(R.string.um_intercom), getString(R.string.next));

        Button adsButton = removeAdsButton;
        // Visibility was set from premiumpass earlier in onResume, so premium users get the
        // options item as the last step, with the got-it text instead of next.
        if (adsButton != null && adsButton.getVisibility() == View.VISIBLE) {
            mainActivity = getActivity() instanceof MainActivity ? (MainActivity) getActivity() : null;
            sequence = mainActivity != null ? mainActivity.getShowcaseView() : null;
            Intrinsics.checkNotNull(sequence);
            mainActivity = getActivity() instanceof MainActivity ? (MainActivity) getActivity() : null;
            sequence.addSequenceItem(mainActivity != null ? mainActivity.getOptionsIcon() : null, getString(R.string.um_settings), getString(R.string.next));

            mainActivity = getActivity() instanceof MainActivity ? (MainActivity) getActivity() : null;
            sequence = mainActivity != null ? mainActivity.getShowcaseView() : null;
            Intrinsics.checkNotNull(sequence);
            MaterialShowcaseView.Builder builder = new MaterialShowcaseView.Builder(getActivity());
            Button target = removeAdsButton;
            Intrinsics.checkNotNull(target);
            builder.setTarget(target);
            builder.setDismissText(getString(R.string.got_it));
            builder.setContentText(getString(R.string.um_premium));
            // The highlight rectangle takes the button's current measured width and height.
            builder.setShape(new RectangleShape(target.getWidth(), target.getHeight()));
            sequence.addSequenceItem(builder.build());
        } else {
            mainActivity = getActivity() instanceof MainActivity ? (MainActivity) getActivity() : null;
            sequence = mainActivity != null ? mainActivity.getShowcaseView() : null;
            Intrinsics.checkNotNull(sequence);
            mainActivity = getActivity() instanceof MainActivity ? (MainActivity) getActivity() : null;
            sequence.addSequenceItem(mainActivity != null ? mainActivity.getOptionsIcon() : null, getString(R.string.um_settings), getString(R.string.got_it));

        }

        mainActivity = getActivity() instanceof MainActivity ? (MainActivity) getActivity() : null;
        sequence = mainActivity != null ? mainActivity.getShowcaseView() : null;
        Intrinsics.checkNotNull(sequence);
        // After start, showTutorial is cleared so later onResume calls skip this method.
        sequence.start();

        showTutorial = false;
    }

    /**
     * Each on/off label pair is guarded by the stored flag, so tapping the label that matches the
     * current state does nothing and reports no user action. Media buttons connect to the player
     * on demand before sending a command.
     */
    private final void setListeners() {

        TextView label = volumeOffLabel;
        if (label != null) {
            label.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View it) {
                    // Acts only while volume_state is true; the user action is recorded before
                    // updateVolumeState(true) is called.
                    if (SessionManager.getBoolean$default(AdvanceBoostFragment.this.getSessionManager(), "volume_state", false, 2, null)) {
                        Context context = AdvanceBoostFragment.this.getContext();
                        Intrinsics.checkNotNull(context);
                        Intrinsics.checkNotNullExpressionValue(context, "context!!");
                        MainActivity mainActivity = AdvanceBoostFragment.this.getActivity() instanceof MainActivity ? (MainActivity) AdvanceBoostFragment.this.getActivity() : null;
                        Intrinsics.checkNotNull(mainActivity);
                        AppSettings.onUserAction(context, AdvanceBoostFragment.this.getSessionManager(), mainActivity.getGoogleAds());
                        ViewUpdatesKt.updateVolumeState(AdvanceBoostFragment.this, true);
                    }

                }
            });
        }

        label = volumeOnLabel;
        if (label != null) {
            label.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View it) {
                    if (!SessionManager.getBoolean$default(AdvanceBoostFragment.this.getSessionManager(), "volume_state", false, 2, null)) {
                        Context context = AdvanceBoostFragment.this.getContext();
                        Intrinsics.checkNotNull(context);
                        Intrinsics.checkNotNullExpressionValue(context, "context!!");
                        MainActivity mainActivity = AdvanceBoostFragment.this.getActivity() instanceof MainActivity ? (MainActivity) AdvanceBoostFragment.this.getActivity() : null;
                        Intrinsics.checkNotNull(mainActivity);
                        AppSettings.onUserAction(context, AdvanceBoostFragment.this.getSessionManager(), mainActivity.getGoogleAds());
                        ViewUpdatesKt.updateVolumeState(AdvanceBoostFragment.this, false);
                    }

                }
            });
        }

        label = boosterOffLabel;
        if (label != null) {
            label.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View it) {
                    // booster_state is read with a default of true, so the booster counts as on
                    // until something stores false.
                    if (AdvanceBoostFragment.this.getSessionManager().getBoolean("booster_state", true)) {
                        Context context = AdvanceBoostFragment.this.getContext();
                        Intrinsics.checkNotNull(context);
                        Intrinsics.checkNotNullExpressionValue(context, "context!!");
                        MainActivity mainActivity = AdvanceBoostFragment.this.getActivity() instanceof MainActivity ? (MainActivity) AdvanceBoostFragment.this.getActivity() : null;
                        Intrinsics.checkNotNull(mainActivity);
                        AppSettings.onUserAction(context, AdvanceBoostFragment.this.getSessionManager(), mainActivity.getGoogleAds());
                        ViewUpdatesKt.updateBoostState(AdvanceBoostFragment.this, true);
                    }

                }
            });
        }

        label = boosterOnLabel;
        if (label != null) {
            label.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View it) {
                    if (!AdvanceBoostFragment.this.getSessionManager().getBoolean("booster_state", true)) {
                        Context context = AdvanceBoostFragment.this.getContext();
                        Intrinsics.checkNotNull(context);
                        Intrinsics.checkNotNullExpressionValue(context, "context!!");
                        MainActivity mainActivity = AdvanceBoostFragment.this.getActivity() instanceof MainActivity ? (MainActivity) AdvanceBoostFragment.this.getActivity() : null;
                        Intrinsics.checkNotNull(mainActivity);
                        AppSettings.onUserAction(context, AdvanceBoostFragment.this.getSessionManager(), mainActivity.getGoogleAds());
                        // The booster can be turned on only while volume_state is true; otherwise
                        // a short e_volume_off toast is shown, no state changes, but the user
                        // action has already been recorded.
                        if (SessionManager.getBoolean$default(AdvanceBoostFragment.this.getSessionManager(), "volume_state", false, 2, null)) {
                            ViewUpdatesKt.updateBoostState(AdvanceBoostFragment.this, false);
                        } else {
                            Toast toast = Toast.makeText(AdvanceBoostFragment.this.getActivity(), R.string.e_volume_off, Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }

                }
            });
        }

        label = eqOffLabel;
        if (label != null) {
            label.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View it) {
                    if (SessionManager.getBoolean$default(AdvanceBoostFragment.this.getSessionManager(), "eq_state", false, 2, null)) {
                        Context context = AdvanceBoostFragment.this.getContext();
                        Intrinsics.checkNotNull(context);
                        Intrinsics.checkNotNullExpressionValue(context, "context!!");
                        MainActivity mainActivity = AdvanceBoostFragment.this.getActivity() instanceof MainActivity ? (MainActivity) AdvanceBoostFragment.this.getActivity() : null;
                        Intrinsics.checkNotNull(mainActivity);
                        AppSettings.onUserAction(context, AdvanceBoostFragment.this.getSessionManager(), mainActivity.getGoogleAds());
                        EqualizerUiKt.applyEqState(AdvanceBoostFragment.this, true);
                    }

                }
            });
        }

        label = eqOnLabel;
        if (label != null) {
            label.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View it) {
                    if (!SessionManager.getBoolean$default(AdvanceBoostFragment.this.getSessionManager(), "eq_state", false, 2, null)) {
                        Context context = AdvanceBoostFragment.this.getContext();
                        Intrinsics.checkNotNull(context);
                        Intrinsics.checkNotNullExpressionValue(context, "context!!");
                        MainActivity mainActivity = AdvanceBoostFragment.this.getActivity() instanceof MainActivity ? (MainActivity) AdvanceBoostFragment.this.getActivity() : null;
                        Intrinsics.checkNotNull(mainActivity);
                        AppSettings.onUserAction(context, AdvanceBoostFragment.this.getSessionManager(), mainActivity.getGoogleAds());
                        EqualizerUiKt.applyEqState(AdvanceBoostFragment.this, false);
                    }

                }
            });
        }

        ImageView button = playPauseButton;
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View it) {
                    Context context = AdvanceBoostFragment.this.getContext();
                    Intrinsics.checkNotNull(context);
                    Intrinsics.checkNotNullExpressionValue(context, "context!!");
                    MainActivity mainActivity = AdvanceBoostFragment.this.getActivity() instanceof MainActivity ? (MainActivity) AdvanceBoostFragment.this.getActivity() : null;
                    Intrinsics.checkNotNull(mainActivity);
                    AppSettings.onUserAction(context, AdvanceBoostFragment.this.getSessionManager(), mainActivity.getGoogleAds());
                    // With no transport controls yet, a connection is requested whose completion
                    // refreshes the title; the code below reads the controls again, and if they
                    // are still null no command is sent.
                    if (AdvanceBoostFragment.this.getTransportControls() == null) {
                        PlayerStateKt.connectToPlayer(AdvanceBoostFragment.this, new Function0<Unit>() {
                            @Override
                            public Unit invoke() {
                                updateTitle();
                                return Unit.INSTANCE;
                            }
                        });
                    }

                    // Pauses only when the controller reports STATE_PLAYING; with no controller,
                    // no playback state or any other state, it falls through to play.
                    MediaController mediaController = controller;
                    if (mediaController != null) {
                        PlaybackState playbackState = mediaController.getPlaybackState();
                        if (playbackState != null && playbackState.getState() == PlaybackState.STATE_PLAYING) {
                            MediaController.TransportControls controls = AdvanceBoostFragment.this.getTransportControls();
                            if (controls != null) {
                                controls.pause();
                            }

                            return;
                        }
                    }

                    MediaController.TransportControls controls = AdvanceBoostFragment.this.getTransportControls();
                    if (controls != null) {
                        controls.play();
                    }

                }
            });
        }

        button = forwardButton;
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View it) {
                    Context context = AdvanceBoostFragment.this.getContext();
                    Intrinsics.checkNotNull(context);
                    Intrinsics.checkNotNullExpressionValue(context, "context!!");
                    MainActivity mainActivity = AdvanceBoostFragment.this.getActivity() instanceof MainActivity ? (MainActivity) AdvanceBoostFragment.this.getActivity() : null;
                    Intrinsics.checkNotNull(mainActivity);
                    AppSettings.onUserAction(context, AdvanceBoostFragment.this.getSessionManager(), mainActivity.getGoogleAds());
                    if (AdvanceBoostFragment.this.getTransportControls() == null) {
                        PlayerStateKt.connectToPlayer(AdvanceBoostFragment.this, new Function0<Unit>() {
                            @Override
                            public Unit invoke() {
                                updateTitle();
                                return Unit.INSTANCE;
                            }
                        });
                    }

                    // Controls are re-read after the connect request, and skipToNext is sent only
                    // if they are now set; skipToPrevious below follows the same pattern.
                    if (AdvanceBoostFragment.this.getTransportControls() != null) {
                        MediaController.TransportControls controls = AdvanceBoostFragment.this.getTransportControls();
                        if (controls != null) {
                            controls.skipToNext();
                        }
                    }

                }
            });
        }

        button = backButton;
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View it) {
                    Context context = AdvanceBoostFragment.this.getContext();
                    Intrinsics.checkNotNull(context);
                    Intrinsics.checkNotNullExpressionValue(context, "context!!");
                    MainActivity mainActivity = AdvanceBoostFragment.this.getActivity() instanceof MainActivity ? (MainActivity) AdvanceBoostFragment.this.getActivity() : null;
                    Intrinsics.checkNotNull(mainActivity);
                    AppSettings.onUserAction(context, AdvanceBoostFragment.this.getSessionManager(), mainActivity.getGoogleAds());
                    if (AdvanceBoostFragment.this.getTransportControls() == null) {
                        PlayerStateKt.connectToPlayer(AdvanceBoostFragment.this, new Function0<Unit>() {
                            @Override
                            public Unit invoke() {
                                updateTitle();
                                return Unit.INSTANCE;
                            }
                        });
                    }

                    if (AdvanceBoostFragment.this.getTransportControls() != null) {
                        MediaController.TransportControls controls = AdvanceBoostFragment.this.getTransportControls();
                        if (controls != null) {
                            controls.skipToPrevious();
                        }
                    }

                }
            });
        }

        Button adsButton = removeAdsButton;
        if (adsButton != null) {
            adsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View it) {
                    MainActivity mainActivity = AdvanceBoostFragment.this.getActivity() instanceof MainActivity ? (MainActivity) AdvanceBoostFragment.this.getActivity() : null;
                    Intrinsics.checkNotNull(mainActivity);
                    // The premium popup needs the host MainActivity; a different host throws
                    // before anything is shown.
                    BillingHelper.showPremiumPopup(mainActivity);
                }
            });
        }

        // The same listener instance serves all five bars, which is why it compares the bar
        // reference to decide which equ_ key to write.
        SeekBar eqBar = eqBar1;
        if (eqBar != null) {
            eqBar.setOnSeekBarChangeListener(seekBarListener);
        }

        eqBar = eqBar2;
        if (eqBar != null) {
            eqBar.setOnSeekBarChangeListener(seekBarListener);
        }

        eqBar = eqBar3;
        if (eqBar != null) {
            eqBar.setOnSeekBarChangeListener(seekBarListener);
        }

        eqBar = eqBar4;
        if (eqBar != null) {
            eqBar.setOnSeekBarChangeListener(seekBarListener);
        }

        eqBar = eqBar5;
        if (eqBar != null) {
            eqBar.setOnSeekBarChangeListener(seekBarListener);
        }

    }

    /**
     * Throws an uninitialized-property exception until setupControllers has run, like
     * getSystemBoost and getSystemVol below.
     */
    public final EqualizerManager getSetting() {
        if (setting != null) {
            return setting;
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("setting");
            throw null;
        }
    }

    public final BoostController getSystemBoost() {
        if (systemBoost != null) {
            return systemBoost;
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("systemBoost");
            throw null;
        }
    }

    public final VolumeController getSystemVol() {
        if (systemVol != null) {

            return systemVol;
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("systemVol");
            throw null;
        }
    }

    public final TextView getBoosterText() {
        return boosterText;
    }

    public final TextView getEqLabel1() {
        return eqLabel1;
    }

    public final TextView getEqLabel2() {
        return eqLabel2;
    }

    public final TextView getEqLabel3() {
        return eqLabel3;
    }

    public final TextView getEqLabel4() {
        return eqLabel4;
    }

    public final TextView getEqLabel5() {
        return eqLabel5;
    }

    public final TextView getVolumeOnLabel() {
        return volumeOnLabel;
    }

    public final TextView getVolumeText() {
        return volumeText;
    }

    /**
     * Rejects null through checkNotNullParameter; getComponentsName throws until this has been
     * called once.
     */
    public final void setComponentsName(ComponentName name) {
        Intrinsics.checkNotNullParameter(name, "<set-?>");
        componentsName = name;
    }

    public final void setController(MediaController mediaController) {
        controller = mediaController;
    }

    public final void setTransportControls(MediaController.TransportControls controls) {
        transportControls = controls;
    }

    /**
     * Refreshes the overall state, volume and boost views through the ViewUpdatesKt helpers; the
     * equalizer widgets are handled separately by updateAll.
     */
    public final void refreshControls() {
        ViewUpdatesKt.updateState(this);
        ViewUpdatesKt.updateVol(this);
        ViewUpdatesKt.updateBoost(this);
    }

    /**
     * label is the id given at registration: 1 for the volume knob, 2 for the booster knob; any
     * other value is ignored.
     */
    @Override
    public void onProgressChanged(int progress, int label) {
        if (label == 1) {
            SessionManager manager = sessionManager;
            if (manager == null) {
                Intrinsics.throwUninitializedPropertyAccessException("sessionManager");
                throw null;
            }
            // Turning the volume knob while volume_state is false clicks volumeOnLabel, which runs
            // its listener and turns volume on before the new level is applied.
            if (!SessionManager.getBoolean$default(manager, "volume_state", false, 2, null)) {
                TextView onLabel = volumeOnLabel;
                if (onLabel != null) {
                    onLabel.performClick();
                }
            }

            ViewUpdatesKt.updateVolView(AdvanceBoostFragment.this, progress);
            if (systemVol == null) {
                Intrinsics.throwUninitializedPropertyAccessException("systemVol");
                throw null;
            }
            // Knob positions are one above the level sent to the controller: progress 1 sets
            // volume level 0, and progress 8 sets level 7.
            systemVol.setVolumeLevel(progress - 1);
            DebugLog.log(this.getActivity(), tag, "volume_progress", String.valueOf(progress));
        } else if (label == 2) {
            SessionManager manager = sessionManager;
            if (manager == null) {
                Intrinsics.throwUninitializedPropertyAccessException("sessionManager");
                throw null;
            }
            if (!SessionManager.getBoolean$default(manager, "volume_state", false, 2, null)) {
                TextView onLabel = volumeOnLabel;
                if (onLabel != null) {
                    onLabel.performClick();
                }
            }

            manager = sessionManager;
            if (manager == null) {
                Intrinsics.throwUninitializedPropertyAccessException("sessionManager");
                throw null;
            }
            // The booster knob first turns volume on and then the booster on, through the same
            // label clicks a user would make, so both flags are set before the boost level is
            // applied.
            if (!manager.getBoolean("booster_state", true)) {
                TextView onLabel = boosterOnLabel;
                if (onLabel != null) {
                    onLabel.performClick();
                }
            }

            manager = sessionManager;
            if (manager == null) {
                Intrinsics.throwUninitializedPropertyAccessException("sessionManager");
                throw null;
            }
            // the booster knob is limited to half of the stored maximum
            int boostMax = Integer.parseInt(SessionManager.getString$default(manager, "maximumBoost2", null, 2, null)) / 2;
            ViewUpdatesKt.updateBoostView(AdvanceBoostFragment.this, progress);
            // With maximumBoost2 stored as "100", boostMax is 50; a drag to 60 snaps the knob and
            // its view back to 51 and sets boost 50, keeping the one-step offset. If the stored
            // string is not an integer, parseInt throws NumberFormatException.
            if (progress > boostMax) {
                AnalogController knob = boosterKnob;
                if (knob != null) {
                    knob.setProgress(boostMax + 1);
                }

                ViewUpdatesKt.updateBoostView(AdvanceBoostFragment.this, boostMax + 1);

                if (systemBoost == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("systemBoost");
                    throw null;
                }

                // The level becomes boostMax; setBoost is skipped once the controller already
                // reports it, so further over-limit drags do not call it again.
                if (systemBoost.getBoost() != boostMax) {
                    systemBoost.setBoost(boostMax);
                }
            } else {

                if (systemBoost == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("systemBoost");
                    throw null;
                }
                // Within the limit the same one-step offset as volume applies: with boostMax 50,
                // progress 30 sets boost 29 and progress 51 sets boost 50.
                systemBoost.setBoost(progress - 1);
            }
            // Logs the knob position after any snap-back, so a drag to 60 with boostMax 50 logs
            // 51; it logs "null" if the knob is missing.
            DebugLog.log(this.getActivity(), tag, "boost_progress", String.valueOf(boosterKnob != null ? boosterKnob.getProgress() : null));

            ViewUpdatesKt.updateBoostServiceDefault(AdvanceBoostFragment.this, false, 1, null);

        }

    }

    public void clearCache() {
        if (cache != null) {
            cache.clear();
        }

    }

    public final AnalogController getBoosterKnob() {
        return boosterKnob;
    }

    public final AnalogController getVolumeKnob() {
        return volumeKnob;
    }

    public final Button getRemoveAdsButton() {
        return removeAdsButton;
    }

    public final ComponentName getComponentsName() {
        if (componentsName != null) {
            return componentsName;
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("componentsName");
            throw null;
        }
    }

    public final ImageView getBoosterIndicator() {
        return boosterIndicator;
    }

    public final ImageView getVolumeIndicator() {
        return volumeIndicator;
    }

    public final ImageView getBoostStateIcon() {
        return boostStateIcon;
    }

    public final ImageView getEqStateIcon() {
        return eqStateIcon;
    }

    /**
     * Order matters: bindViews fills the view fields that setupControllers colours and registers,
     * and setListeners attaches handlers to those same fields.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_advance_boost, container, false);
        Intrinsics.checkNotNullExpressionValue(view, "view");
        this.bindViews(view);
        this.setupControllers();
        this.setListeners();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearCache();
    }

    /**
     * Fragments shown again through a hide/show transaction get this call instead of onResume, so
     * the widgets are re-synced from stored state here.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            refreshControls();
            this.updateAll();
        }

    }

    /**
     * Runs in a fixed order: ad visibility is set first because showHints reads the remove-ads
     * button's visibility, then the tutorial, then the widgets are re-synced and the player
     * connected if needed.
     */
    @Override
    public void onResume() {
        super.onResume();
        SessionManager manager = sessionManager;
        if (manager == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sessionManager");
            throw null;
        }
        // With premiumpass true, both the host's ad view and the remove-ads button are hidden;
        // otherwise both are made visible again.
        if (manager.getBoolean("premiumpass", false)) {
            MainActivity mainActivity = getActivity() instanceof MainActivity ? (MainActivity) getActivity() : null;
            if (mainActivity != null) {
                ViewGroup adView = mainActivity.getAdView();
                if (adView != null) {
                    adView.setVisibility(View.GONE);
                }
            }

            Button adsButton = removeAdsButton;
            if (adsButton != null) {
                adsButton.setVisibility(View.GONE);
            }
        } else {
            MainActivity mainActivity = getActivity() instanceof MainActivity ? (MainActivity) getActivity() : null;
            if (mainActivity != null) {
                ViewGroup adView = mainActivity.getAdView();
                if (adView != null) {
                    adView.setVisibility(View.VISIBLE);
                }
            }

            Button adsButton = removeAdsButton;
            if (adsButton != null) {
                adsButton.setVisibility(View.VISIBLE);
            }
        }

        if (showTutorial) {
            showHints();
        }

        refreshControls();
        this.updateAll();
        // A connection is requested only while no transport controls are held; its completion
        // block shows the current song title.
        if (transportControls == null) {
            PlayerStateKt.connectToPlayer(this, new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    updateTitle();
                    return Unit.INSTANCE;
                }
            });
        }

    }

    public final ImageView getMuteStateIcon() {
        return muteStateIcon;
    }

    public final MediaController.Callback getCallback() {
        return callback;
    }

    public final MediaController getController() {
        return controller;
    }

    /**
     * Returns null until setTransportControls has been called, which the button handlers and
     * onResume use to decide whether to connect.
     */
    public final MediaController.TransportControls getTransportControls() {
        return transportControls;
    }

    public final String getLogTag() {
        return tag;
    }

    public final VerticalSeekBar getEqBar1() {
        return eqBar1;
    }

    public final VerticalSeekBar getEqBar2() {
        return eqBar2;
    }

    public final VerticalSeekBar getEqBar3() {
        return eqBar3;
    }

    public final VerticalSeekBar getEqBar4() {
        return eqBar4;
    }

    public final VerticalSeekBar getEqBar5() {
        return eqBar5;
    }

    /**
     * Throws an uninitialized-property exception if read before setupControllers has assigned the
     * session manager, for example from a listener that fires before onCreateView finishes.
     */
    public final SessionManager getSessionManager() {
        if (sessionManager != null) {
            return sessionManager;
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("sessionManager");
            throw null;
        }
    }

}
