package com.yhao.floatwindow;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

/**
 * Stand-in for com.yhao:floatwindow (not served by any registry): one floating view, added to the
 * WindowManager as an overlay window.
 */
public final class FloatWindow {
    private static Window window;

    private FloatWindow() {
    }

    public static Builder with(Context context) {
        return new Builder(context.getApplicationContext());
    }

    /** The window that build() made, or null. */
    public static Window get() {
        return window;
    }

    public static void destroy() {
        if (window != null) {
            window.hide();
            window = null;
        }
    }

    public static final class Builder {
        private final Context context;
        private View view;
        private int width;
        private int height;
        private int x;
        private int y;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public Builder setX(int x) {
            this.x = x;
            return this;
        }

        public Builder setY(int y) {
            this.y = y;
            return this;
        }

        /** The window always moves with the finger (OnTouchListerImpl drags it). */
        public Builder setMoveType(int moveType) {
            return this;
        }

        /** The window is an overlay, so it always shows over other apps too. */
        public Builder setDesktopShow(boolean desktopShow) {
            return this;
        }

        /** Makes the window unless one exists; it shows on show(). */
        public void build() {
            // A second build keeps the first window and drops this builder's settings. The library
            // instead keys windows by tag and throws IllegalArgumentException when the tag is
            // already taken.
            if (window == null) {
                window = new Window(this);
            }
        }
    }

    public static final class Window {
        private final WindowManager windowManager;
        private final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        private final View view;
        private boolean showing;

        Window(Builder builder) {
            windowManager = (WindowManager) builder.context.getSystemService(Context.WINDOW_SERVICE);
            view = builder.view;
            params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE;
            params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
            params.format = PixelFormat.RGBA_8888;
            params.gravity = Gravity.START | Gravity.TOP;
            params.width = builder.width;
            params.height = builder.height;
            params.x = builder.x;
            params.y = builder.y;
        }

        public View getView() {
            return view;
        }

        public int getX() {
            return params.x;
        }

        public int getY() {
            return params.y;
        }

        public boolean isShowing() {
            return showing;
        }

        public void show() {
            if (!showing) {
                windowManager.addView(view, params);
                showing = true;
            }
        }

        public void hide() {
            if (showing) {
                windowManager.removeView(view);
                showing = false;
            }
        }

        public void updateXY(int x, int y) {
            params.x = x;
            params.y = y;
            if (showing) {
                windowManager.updateViewLayout(view, params);
            }
        }
    }
}
