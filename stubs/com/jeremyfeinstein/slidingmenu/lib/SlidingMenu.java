// Stand-in for jfeinstein10's SlidingMenu library the app uses; not the real library. A small working replacement.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Holds the activity's content and, beside it, the menu view. Showing the menu gives it the
 * layout's width less the behind offset and moves the content aside by as much; with no room
 * left (offset of the full width) the menu does not show.
 */
public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int SLIDING_WINDOW = 0;
    public static final int SLIDING_CONTENT = 1;

    public interface OnOpenListener {
        void onOpen();
    }

    public interface OnClosedListener {
        void onClosed();
    }

    private final FrameLayout contentHolder;
    private final FrameLayout menuHolder;
    private int mode = LEFT;
    private int touchModeAbove = TOUCHMODE_MARGIN;
    private int shadowWidth;
    private int shadowDrawableRes;
    private float fadeDegree;
    private int behindOffset;
    private boolean menuShowing;
    private OnOpenListener onOpenListener;
    private OnClosedListener onClosedListener;

    public SlidingMenu(Context context) {
        super(context);
        contentHolder = new FrameLayout(context);
        menuHolder = new FrameLayout(context);
        menuHolder.setVisibility(GONE);
        addView(contentHolder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(menuHolder, new LayoutParams(0, LayoutParams.MATCH_PARENT));
    }

    /**
     * Takes the children of the activity's content view (SLIDING_CONTENT) or of its decor view
     * (SLIDING_WINDOW) as this layout's content and puts this layout in their place.
     */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup parent;
        if (slideStyle == SLIDING_WINDOW) {
            parent = (ViewGroup) activity.getWindow().getDecorView();
        } else {
            parent = (ViewGroup) activity.findViewById(android.R.id.content);
        }
        while (parent.getChildCount() > 0) {
            View child = parent.getChildAt(0);
            parent.removeViewAt(0);
            contentHolder.addView(child);
        }
        parent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setMenu(View menu) {
        menuHolder.removeAllViews();
        menuHolder.addView(menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setTouchModeAbove(int touchMode) {
        touchModeAbove = touchMode;
    }

    public void setShadowWidthRes(int resId) {
        shadowWidth = getResources().getDimensionPixelSize(resId);
    }

    public void setShadowDrawable(int resId) {
        shadowDrawableRes = resId;
    }

    public void setFadeDegree(float degree) {
        fadeDegree = degree;
    }

    /** How much of the content (in pixels) stays in view while the menu shows. */
    public void setBehindOffset(int px) {
        behindOffset = px;
        if (menuShowing) {
            placeMenu(Math.max(menuRoom(), 0));
        }
    }

    public void setBehindOffsetRes(int resId) {
        setBehindOffset(getResources().getDimensionPixelSize(resId));
    }

    public void setOnOpenListener(OnOpenListener listener) {
        onOpenListener = listener;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        onClosedListener = listener;
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    public void toggle() {
        if (menuShowing) {
            showContent();
        } else {
            showMenu();
        }
    }

    public void showMenu() {
        int room = menuRoom();
        if (menuShowing || room <= 0) {
            return;
        }
        placeMenu(room);
        menuHolder.setVisibility(VISIBLE);
        menuShowing = true;
        if (onOpenListener != null) {
            onOpenListener.onOpen();
        }
    }

    public void showContent() {
        if (!menuShowing) {
            return;
        }
        menuHolder.setVisibility(GONE);
        contentHolder.setTranslationX(0);
        menuShowing = false;
        if (onClosedListener != null) {
            onClosedListener.onClosed();
        }
    }

    /** The menu's width: this layout's width (the screen's before layout) less the behind offset. */
    private int menuRoom() {
        int width = getWidth();
        if (width == 0) {
            width = getResources().getDisplayMetrics().widthPixels;
        }
        return width - behindOffset;
    }

    private void placeMenu(int room) {
        LayoutParams params = new LayoutParams(room, LayoutParams.MATCH_PARENT, mode == RIGHT ? Gravity.RIGHT : Gravity.LEFT);
        menuHolder.setLayoutParams(params);
        contentHolder.setTranslationX(mode == RIGHT ? -room : room);
    }
}
