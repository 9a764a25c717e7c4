/*
 * Manages one shared pair of Android audio effects, a LoudnessEnhancer and an Equalizer on the
 * global output, and keeps them in step with values stored through SessionManager. initialize
 * creates both effects and reads the band count and level range. loadSettings and loadBandLevels
 * copy the boost amount and the five band levels from storage into fields, and applyBandLevels and
 * applyBoost push those cached values into the effects. setEffectsEnabled and release switch the
 * effects off and free them. Callers reach the object through Companion.getInstance, so they all
 * share these effects and fields, and the apply methods skip any effect that initialize has not
 * created.
 */
package evbetra.app.speakerlouder90.control;

import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;
import android.util.Log;

import evbetra.app.speakerlouder90.utils.SessionManager;

import kotlin.collections.ArraysKt;
import kotlin.collections.IndexedValue;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Iterator;

public final class EqualizerManager {

   /**
    * Boost amount from the boost2 key, or 0 when booster_state is off; hasBoost is true only when
    * it is above 0, and applyBoost turns it into a target gain.
    */
   public int boostValue;

   /**
    * Number of bands the device equalizer reports, set by initialize; while it is 0 the band loops
    * in this class do nothing.
    */
   private short bandCount;

   private Equalizer equalizer;

   /**
    * Cached levels for bands 0 to 4 in millibels, filled from equ_1 to equ_5; getBandLevels
    * returns this same array, not a copy.
    */
   private int[] bandLevels;

   private LoudnessEnhancer loudnessEnhancer;

   /**
    * With minLevel, the band-level range from getBandLevelRange in millibels; callers use the
    * difference as the width of a seek bar.
    */
   private short maxLevel;

   private short minLevel;

   /**
    * Starts true and is cleared once either effect is created; setEffectsEnabled does nothing
    * while it is true, and release sets it again after freeing an effect.
    */
   private boolean released;

   private boolean shape;

   /**
    * Built on first use by Companion.getInstance; setInstance can replace it, and after a null the
    * next Companion.getInstance builds a fresh manager.
    */
   private static EqualizerManager instance;
   public static final EqualizerManager.Companion Companion = new EqualizerManager.Companion(null);


   private EqualizerManager() {
      this.shape = true;
      this.bandLevels = new int[]{0, 0, 0, 0, 0};
      this.released = true;
   }

   public EqualizerManager(DefaultConstructorMarker $constructor_marker) {
      this();
   }

   public static final EqualizerManager getInstance() {
      return instance;
   }

   public static final void setInstance(EqualizerManager manager) {
      instance = manager;
   }

   // stores the current band levels as both the defaults and the active values
   private final void saveDefaultLevels(SessionManager sessionManager) {
      // Only bands 0 to 4 have keys, so higher bands are skipped. With no equalizer there are no
      // bands and nothing is stored, so the next loadBandLevels runs this again. Any user-set
      // equ_* values are overwritten.
      short count = this.bandCount;

      // Band i is stored under suffix i + 1, so band 0 goes to default_eq_1 and equ_1; the value
      // is the device's current level, or 0 when equalizer is null.
      for(int band = 0; band < count; ++band) {
         short bandLevel;
         String key;
         if(band != 0) {
            if(band != 1) {
               if(band != 2) {
                  if(band != 3) {
                     if(band != 4) {
                        continue;
                     }

                     Equalizer eq = this.equalizer;
                     sessionManager.putInt("default_eq_5", eq != null ? (int)eq.getBandLevel((short)4) : 0);
                     Equalizer current = this.equalizer;
                     bandLevel = current != null ? current.getBandLevel((short)4) : (short)0;
                     key = "equ_5";
                  } else {
                     Equalizer eq = this.equalizer;
                     sessionManager.putInt("default_eq_4", eq != null ? (int)eq.getBandLevel((short)3) : 0);
                     Equalizer current = this.equalizer;
                     bandLevel = current != null ? current.getBandLevel((short)3) : (short)0;
                     key = "equ_4";
                  }
               } else {
                  Equalizer eq = this.equalizer;
                  sessionManager.putInt("default_eq_3", eq != null ? (int)eq.getBandLevel((short)2) : 0);
                  Equalizer current = this.equalizer;
                  bandLevel = current != null ? current.getBandLevel((short)2) : (short)0;
                  key = "equ_3";
               }
            } else {
               Equalizer eq = this.equalizer;
               sessionManager.putInt("default_eq_2", eq != null ? (int)eq.getBandLevel((short)1) : 0);
               Equalizer current = this.equalizer;
               bandLevel = current != null ? current.getBandLevel((short)1) : (short)0;
               key = "equ_2";
            }
         } else {
            Equalizer eq = this.equalizer;
            sessionManager.putInt("default_eq_1", eq != null ? (int)eq.getBandLevel((short)0) : 0);
            Equalizer current = this.equalizer;
            bandLevel = current != null ? current.getBandLevel((short)0) : (short)0;
            key = "equ_1";
         }

         sessionManager.putInt(key, bandLevel);
      }

   }

   /**
    * Every message goes out at error level, tagged with the class name and this object's hash
    * code; the return value is Log.e's result.
    */
   private final int logError(String msg, Exception exception) {
      return Log.e(EqualizerManager.class.getSimpleName() + " " + this.hashCode(), msg, exception);
   }

   /**
    * Bit 2 of mask replaces the exception with null; bit 1 of mask in the two helpers below
    * replaces the flag with false, which release relies on to switch both effects off.
    */
   static int logError$default(EqualizerManager $this, String msg, Exception exception, int mask, Object unused) {
      if((mask & 2) != 0) {
         exception = null;
      }

      return $this.logError(msg, exception);
   }

   public static void applyBoost$default(EqualizerManager $this, boolean state, int mask, Object unused) {
      if((mask & 1) != 0) {
         state = false;
      }

      $this.applyBoost(state);
   }

   public static void setEffectsEnabled$default(EqualizerManager $this, boolean enable, int mask, Object unused) {
      if((mask & 1) != 0) {
         enable = false;
      }

      $this.setEffectsEnabled(enable);
   }

   /**
    * Runs only when the argument is true and neither effect exists, so once either one was
    * created, later calls change nothing.
    */
   public final void initialize(boolean initialize) {
      if(initialize && this.loudnessEnhancer == null && this.equalizer == null) {
         try {
            this.logError("Trying LoudnessEnhancer", null);
            // If creating or enabling the enhancer throws, only loudnessEnhancer is cleared and
            // the equalizer setup below still runs.
            LoudnessEnhancer enhancer = new LoudnessEnhancer(0);
            this.loudnessEnhancer = enhancer;
            if(enhancer != null && !enhancer.getEnabled()) {
               LoudnessEnhancer current = this.loudnessEnhancer;
               if(current != null) {
                  current.setEnabled(true);
               }
            }

            this.released = false;
            this.logError("LE set", null);
         } catch (Exception e) {
            this.logError("LoudnessEnhancer Exception " + e, null);
            this.loudnessEnhancer = null;
         }

         try {
            // attach to the global output mix (session 0)
            Equalizer created = new Equalizer(87654325, 0);
            this.equalizer = created;
            if(created != null && !created.getEnabled()) {
               Equalizer current = this.equalizer;
               if(current != null) {
                  current.setEnabled(true);
               }
            }

            Equalizer eq = this.equalizer;
            Intrinsics.checkNotNull(eq);
            this.bandCount = eq.getNumberOfBands();
            this.logError("Set up equalizer, have " + this.bandCount + " bands", null);
            Equalizer rangeSource = this.equalizer;
            Intrinsics.checkNotNull(rangeSource);
            // getBandLevelRange returns {min, max}; index 0 goes to minLevel and index 1 to
            // maxLevel.
            this.minLevel = rangeSource.getBandLevelRange()[0];
            Equalizer maxSource = this.equalizer;
            Intrinsics.checkNotNull(maxSource);
            this.maxLevel = maxSource.getBandLevelRange()[1];
            this.logError("range " + this.minLevel + " " + this.maxLevel, null);
            // Cleared here as well, so setEffectsEnabled works when only one of the two effects
            // exists.
            this.released = false;
         } catch (Exception e) {
            this.logError("Eq Exception ", e);
            this.equalizer = null;
         }
      }

   }

   /**
    * Both effects are switched off first, while released is still false and the fields are set,
    * because setEffectsEnabled ignores them afterwards; then each one is freed and nulled so
    * initialize can build new ones.
    */
   public final void release() {
      setEffectsEnabled$default(this, false, 1, null);
      if(this.loudnessEnhancer != null) {
         this.logError("Destroying le", null);
         LoudnessEnhancer enhancer = this.loudnessEnhancer;
         if(enhancer != null) {
            enhancer.release();
         }

         this.released = true;
         this.loudnessEnhancer = null;
      }

      if(this.equalizer != null) {
         this.logError("Destroying equalizer", null);
         Equalizer eq = this.equalizer;
         if(eq != null) {
            eq.release();
         }

         this.released = true;
         this.equalizer = null;
      }

   }

   public final int[] getBandLevels() {
      return this.bandLevels;
   }

   /**
    * One label per band from its centre frequency, or an empty list without an equalizer; a
    * RuntimeException is logged and the labels built so far are returned.
    */
   public final ArrayList<String> getBandFrequencies() {
      ArrayList<String> list = new ArrayList<>();

      try {
         Equalizer eq = this.equalizer;
         if(eq != null) {
            short count = this.bandCount;
            for(int band = 0; band < count; ++band) {
               // center frequency is reported in milliHertz
               float hertz = (float)eq.getCenterFreq((short)band) / 1000.0F;
               int wholeHertz = (int)hertz;
               String label;
               // More than three whole-hertz digits switches to kilohertz: 14000000 mHz gives
               // 14000 Hz and the label 14KHz, 3600000 mHz gives 3.6KHz, and 910000 mHz stays
               // 910Hz.
               if(String.valueOf(wholeHertz).length() > 3) {
                  float kiloHertz = hertz / 1000.0F;
                  if(kiloHertz % 1 == 0.0F) {
                     label = (int)kiloHertz + "KHz";
                  } else {
                     label = kiloHertz + "KHz";
                  }
               } else {
                  label = wholeHertz + "Hz";
               }

               list.add(label);
            }
         }
      } catch (RuntimeException e) {
         this.logError("setEqualizer Exception", e);
      }

      return list;
   }

   public final short getMaxLevel() {
      return this.maxLevel;
   }

   public final short getMinLevel() {
      return this.minLevel;
   }

   public final boolean hasBoost() {
      return this.boostValue > 0;
   }

   public final boolean isActive() {
      return this.equalizer != null;
   }

   /**
    * The stored boost2 value counts only when booster_state is true; otherwise boostValue becomes
    * 0 and applyBoost sets a target gain of 0.
    */
   public final void loadSettings(SessionManager pref) {
      Intrinsics.checkNotNullParameter(pref, "pref");
      int boost;
      if(SessionManager.getBoolean$default(pref, "booster_state", false, 2, null)) {
         boost = SessionManager.getInt$default(pref, "boost2", 0, 2, null);
      } else {
         boost = 0;
      }

      this.boostValue = boost;
      this.shape = pref.getBoolean("shape", true);
      this.logError("BoostValue -> " + this.boostValue + " Shape " + this.shape, null);
   }

   /**
    * The first load, before any default_eq_1 is stored, triggers saveDefaultLevels. That call also
    * replaces the active equ_* values with the current device levels.
    */
   public final void loadBandLevels(SessionManager sessionManager) {
      Intrinsics.checkNotNullParameter(sessionManager, "sessionManager");
      if(!sessionManager.contains("default_eq_1")) {
         this.saveDefaultLevels(sessionManager);
      }

      this.bandLevels[0] = SessionManager.getInt$default(sessionManager, "equ_1", 0, 2, null);
      this.bandLevels[1] = SessionManager.getInt$default(sessionManager, "equ_2", 0, 2, null);
      this.bandLevels[2] = SessionManager.getInt$default(sessionManager, "equ_3", 0, 2, null);
      this.bandLevels[3] = SessionManager.getInt$default(sessionManager, "equ_4", 0, 2, null);
      this.bandLevels[4] = SessionManager.getInt$default(sessionManager, "equ_5", 0, 2, null);
   }

   /**
    * Enables both effects if needed, then writes each cached level to its band; bands the device
    * lacks fail the bandCount test, and no band past index 4 is written because the array holds
    * five entries.
    */
   public final void applyBandLevels() {
      try {
         Equalizer eq = this.equalizer;
         if(eq != null && !eq.getEnabled()) {
            Equalizer current = this.equalizer;
            if(current != null) {
               current.setEnabled(true);
            }
         }

         LoudnessEnhancer enhancer = this.loudnessEnhancer;
         if(enhancer != null && !enhancer.getEnabled()) {
            LoudnessEnhancer current = this.loudnessEnhancer;
            if(current != null) {
               current.setEnabled(true);
            }
         }

         Iterator<IndexedValue<Integer>> iterator = ArraysKt.withIndex(this.bandLevels).iterator();

         while(iterator.hasNext()) {
            IndexedValue<Integer> level = iterator.next();
            if(level.getIndex() < this.bandCount) {
               Equalizer current = this.equalizer;
               // Bands are written only while the equalizer reports itself enabled, so if the
               // setEnabled(true) above did not take, every band is skipped.
               if(current != null && current.getEnabled()) {
                  Equalizer target = this.equalizer;
                  if(target != null) {
                     target.setBandLevel((short)level.getIndex(), (short)level.getValue().intValue());
                  }
               }
            }
         }
      } catch (UnsupportedOperationException e) {
         this.logError("setEqualizer Exception", e);
         Equalizer eq = this.equalizer;
         if(eq != null) {
            eq.setEnabled(false);
         }
      }

   }

   /**
    * Does nothing without an enhancer. With state true the enhancer is switched on when the gain
    * is above 0 and off at 0; with state false it is only turned on when it is off and the gain is
    * positive, so an enabled enhancer stays on even at zero gain. The equalizer is switched on
    * either way before the gain is set.
    */
   public final void applyBoost(boolean state) {
      if(this.loudnessEnhancer != null) {
         // target gain in millibels
         int gain = this.boostValue * 750 / 100;
         StringBuilder builder = new StringBuilder();
         StringBuilder message = builder.append("setting loudness boost to Boost value ").append(this.boostValue).append(' ').append(gain).append(" in state ");
         LoudnessEnhancer enhancer = this.loudnessEnhancer;
         message = message.append(enhancer != null?Boolean.valueOf(enhancer.getEnabled()):null).append(" ");
         LoudnessEnhancer current = this.loudnessEnhancer;
         String msg = message.append(current != null?Boolean.valueOf(current.hasControl()):null).toString();
         this.logError(msg, null);

         try {
            boolean enabled;
            if(state) {
               current = this.loudnessEnhancer;
               if(current != null) {
                  if(gain > 0) {
                     enabled = true;
                  } else {
                     enabled = false;
                  }

                  current.setEnabled(enabled);
               }
            } else {
               current = this.loudnessEnhancer;
               if(current != null && current.getEnabled() == false) {
                  current = this.loudnessEnhancer;
                  if(current != null) {
                     if(gain > 0) {
                        enabled = true;
                     } else {
                        enabled = false;
                     }

                     current.setEnabled(enabled);
                  }
               }
            }

            Equalizer eq = this.equalizer;
            if(eq != null && eq.getEnabled() == false) {
               eq = this.equalizer;
               if(eq != null) {
                  eq.setEnabled(true);
               }
            }

            current = this.loudnessEnhancer;
            if(current != null) {
               current.setTargetGain(gain);
            }
         } catch (Exception e) {
            this.logError("setEqualizer Exception", e);
         }

      }
   }

   /**
    * Both effects are switched together and only while released is false; before a successful
    * initialize or after release the call has no effect.
    */
   public final void setEffectsEnabled(boolean enable) {
      if(this.loudnessEnhancer != null && !this.released) {
         this.logError("loudnessEnhancer state -> " + enable, null);
         LoudnessEnhancer enhancer = this.loudnessEnhancer;
         if(enhancer != null) {
            enhancer.setEnabled(enable);
         }
      }

      if(this.equalizer != null && !this.released) {
         this.logError("equalizer state -> " + enable, null);
         Equalizer eq = this.equalizer;
         if(eq != null) {
            eq.setEnabled(enable);
         }
      }

   }

   /**
    * getInstance creates the shared manager on first use and returns that same object on later
    * calls unless setInstance has replaced it.
    */
   public static final class Companion {

      private Companion() {}

      public Companion(DefaultConstructorMarker $constructor_marker) {
         this();
      }

      public final EqualizerManager getInstance() {
         if(EqualizerManager.getInstance() == null) {
            EqualizerManager.setInstance(new EqualizerManager(null));
         }

         EqualizerManager manager = EqualizerManager.getInstance();
         Intrinsics.checkNotNull(manager);
         return manager;
      }
   }
}
