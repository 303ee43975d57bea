package com.talbetix.android.libraries.fab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.talbetix.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A column of FloatingActionButtons (declared inside it in XML) under a round toggle button made
 * here. The buttons are hidden until the toggle is tapped; tapping a button runs its
 * android:onClick and collapses the menu. Index n in setIcon/setLabelText is the n-th button.
 */
public class FloatingActionMenu extends LinearLayout {
    private final List<FloatingActionButton> buttons = new ArrayList<>();
    private final FloatingActionButton toggleButton;
    private boolean expanded;
    private OnToggleListener onToggleListener;
    private OnFloatingActionMenuSelectedListener onSelectedListener;

    public FloatingActionMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.END | Gravity.BOTTOM);
        toggleButton = new FloatingActionButton(context);
        toggleButton.icon.setImageResource(R.drawable.ic_plus_white_48dp);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof FloatingActionButton) {
                buttons.add((FloatingActionButton) child);
                child.setVisibility(GONE);
            }
        }
        addView(toggleButton);
    }

    /** Sets the icon of button index; 0 (a failed lookup) keeps the current icon. */
    public void setIcon(int index, int drawableRes) {
        if (drawableRes != 0)
            buttons.get(index).icon.setImageResource(drawableRes);
    }

    public void setLabelText(int index, String text) {
        buttons.get(index).setLabel(text);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void toggle() {
        setExpanded(!expanded);
    }

    public void setOnToggleListener(OnToggleListener listener) {
        onToggleListener = listener;
    }

    public void setOnFloatingActionMenuSelectedListener(OnFloatingActionMenuSelectedListener listener) {
        onSelectedListener = listener;
    }

    void onButtonClicked(FloatingActionButton fab) {
        if (fab == toggleButton) {
            toggle();
            return;
        }
        setExpanded(false);
        if (onSelectedListener != null)
            onSelectedListener.onFloatingActionMenuSelected(fab);
    }

    private void setExpanded(boolean expand) {
        if (expand == expanded)
            return;
        expanded = expand;
        for (FloatingActionButton b : buttons)
            b.setVisibility(expand ? VISIBLE : GONE);
        toggleButton.icon.setRotation(expand ? 45 : 0);
        if (onToggleListener != null)
            onToggleListener.onToggle(expand);
    }
}
