/*
 * Finds an active media session the app can control and connects the fragment to it. Access
 * depends on the app being an enabled notification listener, which isNotificationListenerEnabled
 * reads from a system setting. connectToPlayer then asks MainActivity's media session manager for
 * active sessions under the listener's component name, keeps the first, registers the fragment's
 * callback and stores its transport controls. The success callback runs only when a session was
 * found.
 */
package evbetra.app.speakerlouder90.control;

import android.content.ComponentName;
import android.content.Context;
import android.media.session.MediaController;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import evbetra.app.speakerlouder90.activities.MainActivity;
import evbetra.app.speakerlouder90.fragments.AdvanceBoostFragment;
import evbetra.app.speakerlouder90.service.NotificationListener;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.Iterator;
import java.util.List;

public final class PlayerStateKt {

   private static final void onAccessMissing(AdvanceBoostFragment $this$access) {}

   // checks whether this app is listed among the enabled notification listeners
   private static final boolean isNotificationListenerEnabled(AdvanceBoostFragment $this$access) {
      Context context = $this$access.getContext();
      String packageName;
      if(context != null) {
         packageName = context.getPackageName();
      } else {
         packageName = null;
      }

      Context resolverContext = $this$access.getContext();
      String flat = Settings.Secure.getString(resolverContext != null ? resolverContext.getContentResolver() : null, "enabled_notification_listeners");
      // The setting is a colon-separated list of flattened component names; a match needs only the
      // package, so any listener component of this app counts, and an empty or missing setting
      // means no access.
      if(!TextUtils.isEmpty(flat)) {
         Intrinsics.checkNotNullExpressionValue(flat, "flat");
         Iterator iterator = StringsKt.split(flat, new String[]{":"}, false, 0).iterator();

         while(iterator.hasNext()) {
            ComponentName name = ComponentName.unflattenFromString((String)iterator.next());
            if(name != null && TextUtils.equals(packageName, name.getPackageName())) {
               return true;
            }
         }
      }

      return false;
   }

   public static final void connectToPlayer(AdvanceBoostFragment $this$playerState, Function0<Unit> success) {
      Intrinsics.checkNotNullParameter($this$playerState, "$this$playerState");
      Intrinsics.checkNotNullParameter(success, "success");
      Context context = $this$playerState.getContext();
      if(context != null) {
         // The component name is stored on the fragment before the access check, so it is set even
         // when access is missing.
         $this$playerState.setComponentsName(new ComponentName(context, NotificationListener.class));
         if(isNotificationListenerEnabled($this$playerState)) {
            FragmentActivity activity = $this$playerState.getActivity();
            // The fragment must be hosted by MainActivity; any other host makes checkNotNull
            // throw.
            MainActivity mainActivity = (MainActivity)(activity instanceof MainActivity ? activity : null);
            Intrinsics.checkNotNull(mainActivity);
            List<MediaController> activeSessions = mainActivity.getMediaSessionManager().getActiveSessions($this$playerState.getComponentsName());
            Intrinsics.checkNotNullExpressionValue(activeSessions, "(activity as? MainActivi\u2026eSessions(componentsName)");
            // With several active sessions only the first in the list is used; with none, nothing
            // is stored and success is not called.
            if(activeSessions.size() > 0) {
               $this$playerState.setController(activeSessions.get(0));
               MediaController controller = $this$playerState.getController();
               if(controller != null) {
                  controller.registerCallback($this$playerState.getCallback());
               }

               MediaController currentController = $this$playerState.getController();
               MediaController.TransportControls controls;
               if(currentController != null) {
                  controls = currentController.getTransportControls();
               } else {
                  controls = null;
               }

               $this$playerState.setTransportControls(controls);
               success.invoke();
            }
         } else {
            onAccessMissing($this$playerState);
         }
      }

   }
}
