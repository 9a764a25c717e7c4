/*
 * Shows two knobs that drive MainActivity's volume and booster controllers, and redraws them from
 * current state whenever the fragment resumes or is shown again. Knob positions run from 1 to 51,
 * map to levels 0 to 50 and show labels 0 to 100. Moving either knob first switches the volume on
 * through the advance fragment if the stored state is off. A booster change is then clamped,
 * stored and passed on.
 */
package evbetra.app.speakerlouder90.fragments

import android.media.AudioManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.activities.MainActivity
import evbetra.app.speakerlouder90.control.ViewUpdatesKt
import evbetra.app.speakerlouder90.ui.AnalogController

/**
 * The basic style: a volume knob and a booster knob on MainActivity's controllers, with the same
 * stored keys and service messages as the advance screen's knobs.
 */
class SimpleBoostFragment : Fragment(), AnalogController.OnProgressChangedListener {

    private var volumeKnob: AnalogController? = null
    private var boosterKnob: AnalogController? = null
    private var volumeText: TextView? = null
    private var boosterText: TextView? = null

    /** True between onResume and onPause. */
    var isResumedState = false
        private set

    private val mainActivity: MainActivity
        get() = requireActivity() as MainActivity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_simple_boost, container, false)
        volumeKnob = view.findViewById(R.id.analog_volume)
        boosterKnob = view.findViewById(R.id.analog_booster)
        volumeText = view.findViewById(R.id.tv_volume)
        boosterText = view.findViewById(R.id.tv_booster)
        volumeKnob?.setSelectedColor(resources.getColor(R.color.theme_blue))
        boosterKnob?.setSelectedColor(resources.getColor(R.color.pink))
        // The ids 1 and 2 tell onProgressChanged which knob moved.
        volumeKnob?.setOnProgressChangedListener(this, 1)
        boosterKnob?.setOnProgressChangedListener(this, 2)
        return view
    }

    override fun onResume() {
        super.onResume()
        isResumedState = true
        refresh()
    }

    override fun onPause() {
        isResumedState = false
        super.onPause()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // A fragment shown again with show() gets no onResume call, so the knobs are refreshed
        // here as well.
        if (!hidden) refresh()
    }

    /** The volume comes from the stream itself, so the advance screen's one-shot volume sync is left to it. */
    private fun refresh() {
        // Boost 0 gives knob position 1, and boost 50 gives position 51.
        boosterKnob?.progress = mainActivity.systemBoost.getBoost() + 1
        syncVolumeFromSystem()
    }

    /** Re-reads the music stream's volume into the volume knob, when shown and after a volume key. */
    fun syncVolumeFromSystem() {
        // Multiplying before dividing keeps integer precision: stream volume 7 of 15 gives 350 /
        // 15 = 23, plus 1 is position 24, which is labelled 46.
        val audioManager = mainActivity.systemVol.getAudioManager()
        volumeKnob?.progress = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 50 /
            audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) + 1
        showLabels()
    }

    /** Progress 1 shows 0 and 51 shows 100, as on the advance screen. */
    private fun showLabels() {
        volumeText?.text = getString(R.string.volume) + " " + ((volumeKnob?.progress ?: 0) * 2 - 2)
        boosterText?.text = getString(R.string.booster) + " " + ((boosterKnob?.progress ?: 0) * 2 - 2)
    }

    override fun onProgressChanged(progress: Int, id: Int) {
        // The switch-on click below happens only while the advance fragment's label view exists;
        // when that view is null, the click is skipped.
        val main = mainActivity
        // A muted volume or an off booster is switched on first, as the advance screen's knobs do.
        if (!main.sessionManager.getBoolean("volume_state")) main.advanceFragment.volumeOnLabel?.performClick()
        if (id == 1) {
            main.systemVol.setVolumeLevel(progress - 1)
        } else {
            main.sessionManager.putBoolean("booster_state", true)
            // the booster is limited to half of the stored maximum
            val boostMax = main.sessionManager.getString("maximumBoost2").toInt() / 2
            // Setting progress from code does not call this listener again. For example, a stored
            // maximum of 60 gives 30; a drag to 40 means level 39, so the knob snaps back to 31
            // and the boost is set to 30.
            if (progress - 1 > boostMax) boosterKnob?.progress = boostMax + 1
            main.systemBoost.setBoost(minOf(progress - 1, boostMax))
            ViewUpdatesKt.updateBoostServiceDefault(main.advanceFragment, false, 1, null)
        }
        showLabels()
    }
}
