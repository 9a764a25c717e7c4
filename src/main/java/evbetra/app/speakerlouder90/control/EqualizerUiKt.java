/*
 * Connects an AdvanceBoostFragment's five vertical seek bars, band labels and equalizer on/off
 * icon to the levels from getSetting() and the keys in its SessionManager. Each seek bar runs from
 * 0 to maxLevel - minLevel, and a band level is shifted by minLevel to become a progress value.
 * updateEqSeekBars reloads levels through loadBandLevels before drawing, so whatever is written to
 * the equ_* keys beforehand is what the bars show.
 */
package evbetra.app.speakerlouder90.control;

import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar;

import evbetra.app.speakerlouder90.R;
import evbetra.app.speakerlouder90.fragments.AdvanceBoostFragment;
import evbetra.app.speakerlouder90.utils.DebugLog;
import evbetra.app.speakerlouder90.utils.SessionManager;

import kotlin.collections.CollectionsKt;
import kotlin.collections.IndexedValue;
import kotlin.jvm.internal.Intrinsics;

import java.util.Iterator;

public final class EqualizerUiKt {

   /**
    * Each bar's maximum is the width of the level range, so a range of -1500 to 1500 mB gives
    * 3000; a bar the fragment does not have is skipped.
    */
   public static final void setSeekBarMax(AdvanceBoostFragment $this$eqRange) {
      Intrinsics.checkNotNullParameter($this$eqRange, "$this$eqRange");
      int range = $this$eqRange.getSetting().getMaxLevel() - $this$eqRange.getSetting().getMinLevel();
      SeekBar bar = $this$eqRange.getEqBar1();
      if(bar != null) {
         bar.setMax(range);
      }

      bar = $this$eqRange.getEqBar2();
      if(bar != null) {
         bar.setMax(range);
      }

      bar = $this$eqRange.getEqBar3();
      if(bar != null) {
         bar.setMax(range);
      }

      bar = $this$eqRange.getEqBar4();
      if(bar != null) {
         bar.setMax(range);
      }

      bar = $this$eqRange.getEqBar5();
      if(bar != null) {
         bar.setMax(range);
      }

   }

   /**
    * Switching off stores eq_state false, copies the saved default_eq_* levels into the active
    * equ_* keys, redraws the bars and calls updateBoostService. Switching on only changes the icon
    * and stores eq_state true, leaving the levels as they are.
    */
   public static final void applyEqState(AdvanceBoostFragment $this$eqState, boolean switchOff) {
      Intrinsics.checkNotNullParameter($this$eqState, "$this$eqState");
      if(switchOff) {
         ImageView icon = $this$eqState.getEqStateIcon();
         if(icon != null) {
            icon.setImageResource(R.drawable.button_off);
         }

         $this$eqState.getSessionManager().putBoolean("eq_state", false);
         // restore the device's default band levels
         int eq1 = SessionManager.getInt$default($this$eqState.getSessionManager(), "default_eq_1", 0, 2, null);
         int eq2 = SessionManager.getInt$default($this$eqState.getSessionManager(), "default_eq_2", 0, 2, null);
         int eq3 = SessionManager.getInt$default($this$eqState.getSessionManager(), "default_eq_3", 0, 2, null);
         int eq4 = SessionManager.getInt$default($this$eqState.getSessionManager(), "default_eq_4", 0, 2, null);
         int eq5 = SessionManager.getInt$default($this$eqState.getSessionManager(), "default_eq_5", 0, 2, null);
         $this$eqState.getSessionManager().putInt("equ_1", eq1);
         $this$eqState.getSessionManager().putInt("equ_2", eq2);
         $this$eqState.getSessionManager().putInt("equ_3", eq3);
         $this$eqState.getSessionManager().putInt("equ_4", eq4);
         $this$eqState.getSessionManager().putInt("equ_5", eq5);
         // The bars are redrawn only after all five keys are written, because updateEqSeekBars
         // reads the levels back from storage.
         updateEqSeekBars($this$eqState);
         DebugLog.log($this$eqState.getContext(), $this$eqState.getLogTag(), "eqState", "");
         ViewUpdatesKt.updateBoostService($this$eqState, true);
      } else {
         ImageView icon = $this$eqState.getEqStateIcon();
         if(icon != null) {
            icon.setImageResource(R.drawable.button_on);
         }

         $this$eqState.getSessionManager().putBoolean("eq_state", true);
      }

   }

   /**
    * A level equal to minLevel maps to progress 0; with minLevel -1500, a stored level of 0 gives
    * progress 1500, the middle of a 3000-wide bar.
    */
   public static final void updateEqSeekBars(AdvanceBoostFragment $this$updateEQSeekBar) {
      Intrinsics.checkNotNullParameter($this$updateEQSeekBar, "$this$updateEQSeekBar");
      $this$updateEQSeekBar.getSetting().loadBandLevels($this$updateEQSeekBar.getSessionManager());
      VerticalSeekBar bar = $this$updateEQSeekBar.getEqBar1();
      if(bar != null) {
         bar.setProgress($this$updateEQSeekBar.getSetting().getBandLevels()[0] - $this$updateEQSeekBar.getSetting().getMinLevel());
      }

      bar = $this$updateEQSeekBar.getEqBar2();
      if(bar != null) {
         bar.setProgress($this$updateEQSeekBar.getSetting().getBandLevels()[1] - $this$updateEQSeekBar.getSetting().getMinLevel());
      }

      bar = $this$updateEQSeekBar.getEqBar3();
      if(bar != null) {
         bar.setProgress($this$updateEQSeekBar.getSetting().getBandLevels()[2] - $this$updateEQSeekBar.getSetting().getMinLevel());
      }

      bar = $this$updateEQSeekBar.getEqBar4();
      if(bar != null) {
         bar.setProgress($this$updateEQSeekBar.getSetting().getBandLevels()[3] - $this$updateEQSeekBar.getSetting().getMinLevel());
      }

      bar = $this$updateEQSeekBar.getEqBar5();
      if(bar != null) {
         bar.setProgress($this$updateEQSeekBar.getSetting().getBandLevels()[4] - $this$updateEQSeekBar.getSetting().getMinLevel());
      }

   }

   /**
    * A stored eq_state of true leads to the branch of applyEqState that shows the on icon and
    * keeps eq_state true; false or missing leads to the branch that stores false and restores the
    * default levels.
    */
   public static final void toggleEqState(AdvanceBoostFragment $this$updateEqState) {
      Intrinsics.checkNotNullParameter($this$updateEqState, "$this$updateEqState");
      if(SessionManager.getBoolean$default($this$updateEqState.getSessionManager(), "eq_state", false, 2, null)) {
         applyEqState($this$updateEqState, false);
      } else {
         applyEqState($this$updateEqState, true);
      }

   }

   /**
    * Nothing changes when no frequencies come back; otherwise bands 0 to 4 fill the five labels
    * and any further bands are not shown. getBandFrequencies is queried twice, once for the size
    * check and once for the loop.
    */
   public static final void updateEqLabels(AdvanceBoostFragment $this$updateEqText) {
      Intrinsics.checkNotNullParameter($this$updateEqText, "$this$updateEqText");
      if($this$updateEqText.getSetting().getBandFrequencies().size() > 0) {
         Iterator iterator = CollectionsKt.withIndex((Iterable)$this$updateEqText.getSetting().getBandFrequencies()).iterator();

         while(iterator.hasNext()) {
            IndexedValue item = (IndexedValue)iterator.next();
            if(item.getIndex() == 0) {
               TextView label = $this$updateEqText.getEqLabel1();
               if(label != null) {
                  label.setText((CharSequence)item.getValue());
               }
            }

            if(item.getIndex() == 1) {
               TextView label = $this$updateEqText.getEqLabel2();
               if(label != null) {
                  label.setText((CharSequence)item.getValue());
               }
            }

            if(item.getIndex() == 2) {
               TextView label = $this$updateEqText.getEqLabel3();
               if(label != null) {
                  label.setText((CharSequence)item.getValue());
               }
            }

            if(item.getIndex() == 3) {
               TextView label = $this$updateEqText.getEqLabel4();
               if(label != null) {
                  label.setText((CharSequence)item.getValue());
               }
            }

            if(item.getIndex() == 4) {
               TextView label = $this$updateEqText.getEqLabel5();
               if(label != null) {
                  label.setText((CharSequence)item.getValue());
               }
            }
         }
      }

   }
}
