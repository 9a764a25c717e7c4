/*
 * Working replacement for MaterialShowcaseView (not served): one hint, its text shown over the
 * screen just below its target, with a button bearing the dismiss text.
 */
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import uk.co.deanwild.materialshowcaseview.shape.Shape;

public class MaterialShowcaseView extends FrameLayout {
    private View target;
    private Shape shape;
    private final TextView contentView;
    private final Button dismissButton;
    private final LinearLayout box;

    MaterialShowcaseView(Activity activity) {
        super(activity);
        // A flat dim layer over the whole screen, where the real view cuts a shaped hole around
        // the target.
        setBackgroundColor(Color.argb(200, 0, 0, 0));
        setClickable(true);
        box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(32, 16, 32, 16);
        contentView = new TextView(activity);
        contentView.setTextColor(Color.WHITE);
        dismissButton = new Button(activity);
        box.addView(contentView);
        box.addView(dismissButton);
        addView(box, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Adds the hint over the activity's content; the dismiss button removes it and runs onDismissed. */
    void show(Activity activity, Runnable onDismissed) {
        ViewGroup root = activity.findViewById(android.R.id.content);
        int top = 0;
        if (target != null) {
            int[] location = new int[2];
            target.getLocationInWindow(location);
            // The shape only sets how far below the target the text sits; unlike the real view,
            // nothing is drawn for it.
            top = location[1] + (shape != null ? shape.getHeight() : target.getHeight());
        }
        box.setTranslationY(top);
        dismissButton.setOnClickListener(v -> {
            root.removeView(this);
            onDismissed.run();
        });
        root.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public static class Builder {
        private final MaterialShowcaseView view;

        public Builder(Activity activity) {
            view = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            view.target = target;
            return this;
        }

        public Builder setContentText(CharSequence text) {
            view.contentView.setText(text);
            return this;
        }

        public Builder setDismissText(CharSequence text) {
            view.dismissButton.setText(text);
            return this;
        }

        public Builder setShape(Shape shape) {
            view.shape = shape;
            return this;
        }

        public MaterialShowcaseView build() {
            return view;
        }
    }
}
