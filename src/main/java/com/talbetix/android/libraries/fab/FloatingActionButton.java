/*
 * Builds a labelled round button in code. The constructor lays out a TextView and a 56dp circular
 * ImageView side by side, filled from android:src and android:text when inflated.
 * FloatingActionMenu reaches the two package-private views to change icon and label. performClick
 * reports each click to the menu after the normal click handling.
 */
package com.talbetix.android.libraries.fab;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talbetix.android.R;

/**
 * One entry of a FloatingActionMenu: a label followed by a round icon. android:src gives the
 * icon and android:text the label; android:onClick works as on any view. A click also tells the
 * menu holding the button.
 */
public class FloatingActionButton extends LinearLayout {
    /**
     * Package-private so FloatingActionMenu can change the label and icon directly.
     */
    final TextView label;
    final ImageView icon;

    public FloatingActionButton(Context context) {
        this(context, null);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        setClickable(true);
        // Sizes below are in dp converted to pixels with the screen density; at density 2.0, 4dp
        // becomes 8 pixels.
        float dp = getResources().getDisplayMetrics().density;
        setPadding(0, Math.round(4 * dp), 0, Math.round(4 * dp));

        // The ids must stay in ascending order for obtainStyledAttributes (src < text).
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.src, android.R.attr.text});

        label = new TextView(context);
        label.setBackgroundColor(Color.WHITE);
        label.setTextColor(ContextCompat.getColor(context, R.color.tan_text_100));
        label.setPadding(Math.round(8 * dp), Math.round(4 * dp), Math.round(8 * dp), Math.round(4 * dp));
        LayoutParams labelParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        labelParams.rightMargin = Math.round(8 * dp);
        addView(label, labelParams);
        // Index 1 is android:text, matching its place in the attribute array; a missing attribute
        // gives null, which hides the label.
        setLabel(a.getText(1));

        icon = new ImageView(context);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(ContextCompat.getColor(context, R.color.red_navbar_100));
        icon.setBackgroundDrawable(circle);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // 14dp of padding on each side of the 56dp circle leaves a 28dp square, which FIT_CENTER
        // scales the icon into.
        int pad = Math.round(14 * dp);
        icon.setPadding(pad, pad, pad, pad);
        icon.setImageDrawable(a.getDrawable(0));
        addView(icon, new LayoutParams(Math.round(56 * dp), Math.round(56 * dp)));

        // The TypedArray is recycled only after both attributes have been read.
        a.recycle();
    }

    void setLabel(CharSequence text) {
        label.setText(text);
        // An empty or null label is removed from layout, so the toggle button built without
        // attributes shows only its icon.
        label.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }

    @Override
    public boolean performClick() {
        // android:onClick runs first, then the menu collapses.
        boolean handled = super.performClick();
        // Only a button whose direct parent is a FloatingActionMenu reports the click; anywhere
        // else it acts as a plain view.
        ViewParent parent = getParent();
        if (parent instanceof FloatingActionMenu)
            ((FloatingActionMenu) parent).onButtonClicked(this);
        return handled;
    }
}
