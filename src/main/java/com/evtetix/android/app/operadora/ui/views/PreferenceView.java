/*
 * A custom settings row with a title, a summary and an optional checkbox, which handles taps
 * itself. onInterceptTouchEvent tracks a press from ACTION_DOWN to ACTION_UP. The row stays
 * selected while pressed and is deselected when the finger leaves vertically or the gesture is
 * cancelled. Releasing a press that is still valid toggles the checkbox and runs the stored click
 * listener. The row can be built in code or from layout XML attributes.
 */
package com.evtetix.android.app.operadora.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evtetix.android.app.operadora.R;

public class PreferenceView extends RelativeLayout {

    private final TextView titleView;
    private final TextView summaryView;

    private final CheckBox checkBox;
    /**
     * True from ACTION_DOWN until the press is released, moved out or cancelled; only a release
     * while it is true counts as a tap.
     */
    private boolean pressed;
    /**
     * Own copy of the enabled state, read by the touch handling and kept in step by setEnabled.
     */
    private boolean enabled = true;
    private View.OnClickListener clickListener;

    public PreferenceView(Context context, String title, String summary, boolean control) {
        super(context);

        // The view is unparented during construction and is its own root, so the layout inflates
        // into it.
        View view = inflate(context, R.layout.layout_preference, (ViewGroup) getRootView());

        titleView = (TextView) view.findViewById(R.id.pref_title);
        summaryView = (TextView) view.findViewById(R.id.pref_summary);

        checkBox = (CheckBox) view.findViewById(R.id.pref_control);

        // With control false the checkbox is GONE, so a tap only calls the click listener.
        if (!control) {
            checkBox.setVisibility(View.GONE);
        }

        titleView.setClickable(false);
        summaryView.setClickable(false);
        checkBox.setClickable(false);

        setSummary(summary);
        setTitle(title);
    }

    public PreferenceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attributes are read with no namespace. title and summary are string resource references
        // that fall back to R.string.empty, and checkbox is a boolean that defaults to false.
        String title = context.getString(attrs.getAttributeResourceValue(null, "title", R.string.empty));
        String summary = context.getString(attrs.getAttributeResourceValue(null, "summary", R.string.empty));
        Boolean control = attrs.getAttributeBooleanValue(null, "checkbox", false);

        View view = inflate(context, R.layout.layout_preference, (ViewGroup) getRootView());

        titleView = (TextView) view.findViewById(R.id.pref_title);
        summaryView = (TextView) view.findViewById(R.id.pref_summary);

        checkBox = (CheckBox) view.findViewById(R.id.pref_control);

        if (!control) {
            checkBox.setVisibility(View.GONE);
        }

        titleView.setClickable(false);
        summaryView.setClickable(false);
        checkBox.setClickable(false);

        setSummary(summary);
        setTitle(title);
    }

    public boolean isChecked() {
        return checkBox.isChecked();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        checkBox.invalidate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Example: with a height of 80 and no scroll, a move to y = 95 falls outside 0 to 80
            // and drops the press, so the later release does nothing.
            if (event.getY(0) < getScrollY() || (event.getY(0) > getScrollY() + getHeight())) {
                pressed = false;
                setSelected(false);
            }
        }

        if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            pressed = false;
            setSelected(false);
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            setSelected(false);

            // A disabled row still clears the selection on release, but it neither toggles nor
            // calls the listener.
            if (pressed && enabled) {
                if (checkBox.getVisibility() == View.VISIBLE)
                    checkBox.toggle();

                if (clickListener != null) {
                    clickListener.onClick(this);
                }

                pressed = false;
            }
        }

        // Starts a press; returning false below still lets the event reach the children.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            setSelected(true);
            pressed = true;
        }

        return false;
    }

    public void setChecked(boolean checked) {
        checkBox.setChecked(checked);
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        super.setEnabled(enabled);
        checkBox.setEnabled(enabled);
        titleView.setEnabled(enabled);
        summaryView.setEnabled(enabled);
        invalidate();
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        // Stored because onInterceptTouchEvent calls it directly on a valid tap.
        super.setOnClickListener(listener);
        this.clickListener = listener;
    }

    public void setSummary(String summary) {
        summaryView.setText(summary);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

}
