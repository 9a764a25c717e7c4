/*
 * Wraps one SharedPreferences file with typed getters and setters, plus list storage through Gson.
 * Every put goes through edit().apply(), so the new value can be read from memory at once while
 * the disk write finishes in the background. The static getInstance overloads forward to the
 * nested Companion. The Companion keeps the single cached instance in a static field and builds it
 * from the application context, not from the caller's activity. Lists are written as JSON strings
 * under their key and parsed back with an ArrayList type built at runtime.
 */
package evbetra.app.speakerlouder90.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's store over one SharedPreferences file ("app_session"), one instance per process; obtain
 * it through getInstance. Absent keys read as "", false and 0 unless a default is given.
 */
public final class SessionManager {

   /**
    * Shared by every caller and replaced only by Companion.getInstance.
    */
   private static SessionManager instance;
   public static final SessionManager.Companion Companion = new SessionManager.Companion();

   /**
    * Always the application context; the Companion compares it to decide whether the cached
    * instance still fits.
    */
   private final Context context;

   private final SharedPreferences preferences;

   private final Gson gson = new Gson();

   private SessionManager(Context context, String name) {
      this.context = context;
      this.preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
   }

   public static SessionManager getInstance(Context context) {
      return Companion.getInstance(context, "app_session");
   }

   public static SessionManager getInstance(Context context, String name) {
      return Companion.getInstance(context, name);
   }

   public String getString(String key) {
      return getString(key, "");
   }

   public String getString(String key, String defaultValue) {
      return preferences.getString(key, defaultValue);
   }

   public void putString(String key, String value) {
      preferences.edit().putString(key, value).apply();
   }

   public boolean getBoolean(String key) {
      return getBoolean(key, false);
   }

   public boolean getBoolean(String key, boolean defaultValue) {
      return preferences.getBoolean(key, defaultValue);
   }

   public void putBoolean(String key, boolean value) {
      preferences.edit().putBoolean(key, value).apply();
   }

   public int getInt(String key) {
      return getInt(key, 0);
   }

   public int getInt(String key, int defaultValue) {
      return preferences.getInt(key, defaultValue);
   }

   public void putInt(String key, int value) {
      preferences.edit().putInt(key, value).apply();
   }

   public boolean contains(String key) {
      return preferences.contains(key);
   }

   /** Stores the list as JSON. */
   public void putList(String key, List<?> list) {
      // Gson writes each element's fields but does not record the element type, so getList must be
      // told the class.
      putString(key, gson.toJson(list));
   }

   /** Reads back a list stored by putList as an ArrayList of the given class; empty when absent. */
   public <T> ArrayList<T> getList(String key, Class<T> itemClass) {
      String json = getString(key);
      if (json.isEmpty()) return new ArrayList<>();
      // getParameterized builds the type ArrayList<itemClass> at runtime, so Gson creates items of
      // that class instead of generic maps; each call returns a new list.
      return gson.fromJson(json, TypeToken.getParameterized(ArrayList.class, itemClass).getType());
   }

   /**
    * Bit 2 of the mask means the default was omitted, so "" is used.
    */
   public static String getString$default(SessionManager $this, String key, String defaultValue, int mask, Object unused) {
      // For example, mask 2 or 3 has that bit set and defaultValue is ignored; with mask 0 it is
      // used.
      return (mask & 2) != 0 ? $this.getString(key) : $this.getString(key, defaultValue);
   }

   /**
    * Bit 2 of the mask means the default was omitted, so false is used.
    */
   public static boolean getBoolean$default(SessionManager $this, String key, boolean defaultValue, int mask, Object unused) {
      return (mask & 2) != 0 ? $this.getBoolean(key) : $this.getBoolean(key, defaultValue);
   }

   /**
    * Bit 2 of the mask means the default was omitted, so 0 is used.
    */
   public static int getInt$default(SessionManager $this, String key, int defaultValue, int mask, Object unused) {
      return (mask & 2) != 0 ? $this.getInt(key) : $this.getInt(key, defaultValue);
   }

   public static final class Companion {

      private Companion() {}

      /**
       * Creates the shared instance on the first call, and again only for another application
       * context, and returns it.
       */
      public SessionManager getInstance(Context context, String name) {
         // Using the application context keeps the singleton from holding an activity after it
         // finishes.
         Context application = context.getApplicationContext();
         // The application context stays the same within one process, so this normally builds only
         // once; a different application, as in a fresh test run, gets a new instance bound to it.
         if (instance == null || instance.context != application) {
            instance = new SessionManager(application, name);
         }
         return instance;
      }
   }
}
