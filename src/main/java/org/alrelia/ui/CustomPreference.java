package org.alrelia.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import org.alrelia.R;
import org.alrelia.utils.Constants;

/**
 * Preference with a "new" mark in its widget area. setShowNot decides whether the mark is shown
 * when the row is bound; setNotWidget shows or hides the mark on the row already on screen.
 */
public class CustomPreference extends Preference {

    private boolean showNot = false;
    /**
     * The widget area of the bound row, null until the row is bound.
     */
    private View notWidget;

    public CustomPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        ViewGroup widgetFrame = (ViewGroup) holder.findViewById(android.R.id.widget_frame);
        if (widgetFrame == null) {
            return;
        }
        // Rows are recycled only among preferences of this class, so the mark is added once.
        if (widgetFrame.getChildCount() == 0) {
            Context context = getContext();
            TextView mark = new TextView(context);
            mark.setText(R.string.pref_new_mark);
            mark.setTextColor(Color.WHITE);
            mark.setBackgroundColor(Color.RED);
            int padding = Constants.getPx(4, context);
            mark.setPadding(padding * 2, padding, padding * 2, padding);
            widgetFrame.addView(mark);
        }
        notWidget = widgetFrame;
        setNotWidget(showNot);
    }

    public boolean isShowNot() {
        return showNot;
    }

    public void setShowNot(boolean showNot) {
        this.showNot = showNot;
    }

    public void setNotWidget(boolean show) {
        if (notWidget != null) {
            notWidget.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }
}
