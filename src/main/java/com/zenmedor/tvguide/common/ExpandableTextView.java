/*
 * Switches a text view between a collapsed line limit and no limit, and reports each switch to an
 * optional listener. The collapsed limit is read once, in the constructor. Later setMaxLines calls
 * from outside therefore don't change what collapse restores.
 */
package com.zenmedor.tvguide.common;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/** A text view that shows the max lines set on it when collapsed and all its lines when expanded. */
public class ExpandableTextView extends AppCompatTextView {
    private final int collapsedMaxLines;
    private boolean expanded;
    private OnExpandListener onExpandListener;

    public interface OnExpandListener {
        void onExpanded(ExpandableTextView view);

        void onCollapsed(ExpandableTextView view);
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Read after super has applied the layout attributes, so this is the maxLines given in
        // XML; the row layout used in the details test gives 3.
        collapsedMaxLines = getMaxLines();
    }

    public void setOnExpandListener(OnExpandListener onExpandListener) {
        this.onExpandListener = onExpandListener;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void expand() {
        expanded = true;
        // Integer.MAX_VALUE lines means no practical limit; isExpanded and getMaxLines then read
        // true and MAX_VALUE.
        setMaxLines(Integer.MAX_VALUE);
        if (onExpandListener != null)
            onExpandListener.onExpanded(this);
    }

    public void collapse() {
        expanded = false;
        setMaxLines(collapsedMaxLines);
        if (onExpandListener != null)
            onExpandListener.onCollapsed(this);
    }

    public void toggle() {
        if (expanded)
            collapse();
        else
            expand();
    }
}
