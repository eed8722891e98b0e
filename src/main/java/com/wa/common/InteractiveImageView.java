/*
 * Makes an image act as a press button or an on/off toggle. A touch listener set up in the
 * attribute constructor calls down() and up(), which swap between the pressed and normal
 * drawables, apply or clear the tint, and call the listeners. In toggling mode each press flips
 * toggled and releases are ignored; otherwise press means down and release means up. setChecked
 * changes the toggle state from code through the same two methods.
 */
package com.wa.common;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.jallevan.voiceintraler.R;

public class InteractiveImageView extends ImageView {

    /**
     * These listener types are this class's own; the setOnClickListener here overloads View's by
     * parameter type, and its listener fires only from up().
     */
    public interface OnClickListener {
        void onClick(View v);
    }
    public interface OnDownListener {
        void onDown(View v);
    }
    public interface OnUpListener {
        void onUp(View v);
    }
    public interface OnCheckedListener {
        void onChecked(View v, boolean checked);
    }

    private OnClickListener onClickListener = null;
    private OnDownListener onDownListener = null;
    private OnUpListener onUpListener = null;
    private OnCheckedListener onCheckedListener = null;


    /**
     * Switches the touch handling to toggle mode; toggled holds the on/off state and changes only
     * while toggling is true.
     */
    private boolean toggling = false;
    private Drawable pressedDrawable = null;
    private Drawable normalDrawable = null;
    private ColorStateList pressedFilter = null;
    /**
     * Default colour of pressedFilter, applied by down(); 0 when no filter is set.
     */
    private int color = 0;
    private boolean toggled = false;




    /**
     * Does nothing unless in toggle mode and the state actually changes, so repeated calls fire
     * nothing. notify gates only onChecked; the down, click and up listeners still run through
     * down() and up().
     */
    public void setChecked(boolean checked, boolean notify) {
        if (toggling && toggled!=checked) {
            toggled = checked;
            if (checked) {
                down();
            } else {
                up();
            }
            if (notify && onCheckedListener!=null) {
                onCheckedListener.onChecked(this, checked);
            }
        }
    }

    public void down() {
        setColorFilter(color);
        if (pressedDrawable!=null) {
            setImageDrawable(pressedDrawable);
        }
        if (onDownListener!=null) {
            onDownListener.onDown(this);
        }
    }

    public void up() {
        setColorFilter(Color.TRANSPARENT);
        if (normalDrawable!=null) {
            setImageDrawable(normalDrawable);
        }
        // Click fires before onUp. In toggle mode up() runs when a press switches the view off, so
        // clicks come on the unchecking press.
        if (onClickListener!=null) {
            onClickListener.onClick(this);
        }
        if (onUpListener!=null) {
            onUpListener.onUp(this);
        }
    }

    public OnCheckedListener getOnCheckedListener() {
        return onCheckedListener;
    }

    public void setOnCheckedListener(OnCheckedListener onCheckedListener) {
        this.onCheckedListener = onCheckedListener;
    }

    public OnDownListener getOnDownListener() {
        return onDownListener;
    }

    public void setOnDownListener(OnDownListener onDownListener) {
        this.onDownListener = onDownListener;
    }

    public OnUpListener getOnUpListener() {
        return onUpListener;
    }

    public void setOnUpListener(OnUpListener onUpListener) {
        this.onUpListener = onUpListener;
    }

    public OnClickListener getOnClickListener() {
        return onClickListener;
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }


    public InteractiveImageView(Context context) {
        super(context);
    }

    public InteractiveImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Read after the superclass has applied the layout's image, so up() can restore it.
        normalDrawable = this.getDrawable();
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.InteractiveImageView, 0, 0);

        try {
            pressedFilter = a.getColorStateList(R.styleable.InteractiveImageView_pressedFilter);
            toggling = a.getBoolean(R.styleable.InteractiveImageView_toggling, false);
            pressedDrawable = a.getDrawable(R.styleable.InteractiveImageView_pressedDrawable);

        } finally {
            // Recycled in finally so the TypedArray is returned even if reading an attribute
            // throws.
            a.recycle();
        }
        Log.d(getClass().getCanonicalName(),"toggling: "+toggling);
        if (pressedFilter!=null) {
            color = pressedFilter.getDefaultColor();
        }


        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (view.getId() == getId()) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            // A toggling view that is on switches off; otherwise the view goes
                            // down, and a toggling view switches on.
                            if (toggling && toggled) {
                                toggled = false;
                                up();
                            } else {
                                down();
                                if (toggling) {
                                    toggled = true;
                                }
                            }
                            // Every press in toggle mode reports the new state, true after
                            // switching on and false after switching off.
                            if (toggling && onCheckedListener!=null) {
                                onCheckedListener.onChecked(InteractiveImageView.this, toggled);
                            }
                            break;
                        }
                        case MotionEvent.ACTION_UP: {
                            if (!toggling) {
                                up();
                            }
                            break;
                        }
                    }
                }
                // Every event, including moves and those for other ids, is reported as handled.
                return true;
            }
        });


    }

    public boolean isToggling() {
        return toggling;
    }

    /**
     * The current toggled state is kept when the mode changes.
     */
    public void setToggling(boolean toggling) {
        this.toggling = toggling;
    }

    public Drawable getPressedDrawable() {
        return pressedDrawable;
    }

    public void setPressedDrawable(Drawable pressedDrawable) {
        this.pressedDrawable = pressedDrawable;
    }

    public Drawable getNormalDrawable() {
        return normalDrawable;
    }

    /**
     * Shown at once, replacing a pressed drawable if the view is currently down.
     */
    public void setNormalDrawable(Drawable normalDrawable) {
        this.normalDrawable = normalDrawable;
        setImageDrawable(normalDrawable);
    }


    public ColorStateList getPressedFilter() {
        return pressedFilter;
    }

    /**
     * Keeps the cached colour in step; null resets it to 0.
     */
    public void setPressedFilter(ColorStateList pressedFilter) {
        this.pressedFilter = pressedFilter;
        color = pressedFilter != null ? pressedFilter.getDefaultColor() : 0;
    }

}
