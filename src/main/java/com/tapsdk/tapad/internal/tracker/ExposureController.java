/*
 * Reports a valid exposure at most once per controller, at the moment the view is attached to a
 * window and shown, including its ancestors. onContentLoaded checks at once, and if the view is
 * not yet visible it re-checks on each global layout pass until it is. The validShown flag is the
 * shared state that keeps onValidShow from firing twice.
 */
package com.tapsdk.tapad.internal.tracker;

import android.view.View;
import android.view.ViewTreeObserver;

/**
 * 内容加载完成且视图显示在屏幕上时，回调一次有效曝光
 */
public class ExposureController {

    private final View view;
    private final ValidShowListener listener;
    private ExposureTrackerObject exposureTrackerObject;
    private boolean validShown;

    public ExposureController(View view, ValidShowListener listener) {
        this.view = view;
        this.listener = listener;
    }

    public void setExposureTrackerObject(ExposureTrackerObject exposureTrackerObject) {
        this.exposureTrackerObject = exposureTrackerObject;
    }

    /**
     * 已显示时立即回调，否则在视图首次显示时回调
     */
    public void onContentLoaded() {
        if (checkValidShow()) {
            return;
        }
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (checkValidShow()) {
                    // The layout listener is removed only after a success, so it keeps re-checking
                    // through every layout while the view stays hidden.
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
    }

    private boolean checkValidShow() {
        if (validShown) {
            return true;
        }
        if (view.isAttachedToWindow() && view.isShown()) {
            validShown = true;
            listener.onValidShow();
        }
        return validShown;
    }

    public interface ValidShowListener {
        void onValidShow();
    }
}
