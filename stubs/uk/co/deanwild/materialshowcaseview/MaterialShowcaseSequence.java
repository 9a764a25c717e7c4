/*
 * Working replacement for MaterialShowcaseView (not served): shows its hints one after another,
 * and a sequence with an id only once on this device.
 */
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MaterialShowcaseSequence {
    private final Activity activity;
    private final String sequenceId;
    private final List<MaterialShowcaseView> items = new ArrayList<>();
    private ShowcaseConfig config = new ShowcaseConfig();
    private int next;

    public MaterialShowcaseSequence(Activity activity, String sequenceId) {
        this.activity = activity;
        this.sequenceId = sequenceId;
    }

    public void setConfig(ShowcaseConfig config) {
        this.config = config;
    }

    public MaterialShowcaseSequence addSequenceItem(View target, String content, String dismissText) {
        return addSequenceItem(new MaterialShowcaseView.Builder(activity)
                .setTarget(target).setContentText(content).setDismissText(dismissText).build());
    }

    public MaterialShowcaseSequence addSequenceItem(MaterialShowcaseView view) {
        items.add(view);
        return this;
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences("material_showcaseview_prefs", Context.MODE_PRIVATE);
    }

    public void start() {
        if (prefs().getBoolean("status_" + sequenceId, false)) return;
        showNext();
    }

    private void showNext() {
        if (next >= items.size()) {
            prefs().edit().putBoolean("status_" + sequenceId, true).apply();
            return;
        }
        MaterialShowcaseView view = items.get(next++);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!activity.isFinishing()) view.show(activity, this::showNext);
        }, config.getDelay());
    }
}
