/*
 * Value type for one installed app: a display name and package name, both required non-null, plus
 * two mutable flags, state and userEdited. equals, hashCode and toString use all four fields, so
 * two entries are equal only when both names and both flags match.
 */
package evbetra.app.speakerlouder90.model;

import kotlin.jvm.internal.Intrinsics;

public final class InstalledApps {

   private final String appName;

   private final String packageName;

   private boolean state;

   private boolean userEdited;

   public InstalledApps(String appName, String packageName, boolean state, boolean userEdited) {
      super();
      Intrinsics.checkNotNullParameter(appName, "appName");
      Intrinsics.checkNotNullParameter(packageName, "packageName");
      this.appName = appName;
      this.packageName = packageName;
      this.state = state;
      this.userEdited = userEdited;
   }

   public final String getAppName() {
      return this.appName;
   }

   public final String getPackageName() {
      return this.packageName;
   }

   public final boolean getState() {
      return this.state;
   }

   public final boolean isUserEdited() {
      return this.userEdited;
   }

   public final void setState(boolean state) {
      this.state = state;
   }

   @Override
   public boolean equals(Object other) {
      if(this != other) {
         if(other instanceof InstalledApps) {
            InstalledApps that = (InstalledApps)other;
            if(Intrinsics.areEqual(this.appName, that.appName) && Intrinsics.areEqual(this.packageName, that.packageName) && this.state == that.state && this.userEdited == that.userEdited) {
               return true;
            }
         }

         return false;
      } else {
         return true;
      }
   }

   public final void setUserEdited(boolean userEdited) {
      this.userEdited = userEdited;
   }

   /**
    * Multiply-by-31 mix with booleans as 1 or 0: names hashing to a and p with state true and
    * userEdited false give ((a * 31 + p) * 31 + 1) * 31 + 0. Changing either flag changes the
    * hash, which matters while an entry sits in a hash-based collection.
    */
   @Override
   public int hashCode() {
      String value = this.appName;
      int packageHash = 0;
      int result;
      if(value != null) {
         result = value.hashCode();
      } else {
         result = 0;
      }

      value = this.packageName;
      if(value != null) {
         packageHash = value.hashCode();
      }

      boolean stateValue = this.state;
      result = (result * 31 + packageHash) * 31;
      int flag = stateValue ? 1 : 0;
      if(stateValue) {
         flag = 1;
      }

      result = (result + flag) * 31;
      flag = 1;
      if(!this.userEdited) {
         flag = 0;
      }

      return result + flag;
   }

   @Override
   public String toString() {
      return "InstalledApps(appName=" + this.appName + ", packageName=" + this.packageName + ", state=" + this.state + ", isUserEdited=" + this.userEdited + ")";
   }
}
