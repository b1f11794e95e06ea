/*
 * Concrete binding for the WebView layout; it binds no variables, so its only state is a dirty
 * flag. The static table maps the five view ids to their indices in the layout's view array.
 * invalidateAll sets the flag and requests a rebind, executeBindings only clears it, and
 * hasPendingBindings reports whether it is set. All three lock on the instance, so the flag is
 * read and written under one monitor.
 */
package com.github.kr328.clash.design.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.databinding.BaseObservable;
import androidx.databinding.DataBindingComponent;

import com.github.metacubex.clash.meta.R;

public final class ActivityTianqueWebviewBindingImpl extends ActivityTianqueWebviewBinding {
    public static final SparseIntArray sViewsWithIds;
    public long mDirtyFlags;

    static {
        SparseIntArray ids = new SparseIntArray();
        sViewsWithIds = ids;
        ids.put(R.id.activity_bar_back, 1);
        ids.put(R.id.activity_bar_title, 2);
        ids.put(R.id.activity_bar_refresh, 3);
        ids.put(R.id.activity_bar_progress, 4);
        ids.put(R.id.webview, 5);
    }

    @Override
    public final void executeBindings() {
        synchronized (this) {
            mDirtyFlags = 0L;
        }
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized (this) {
            return mDirtyFlags != 0;
        }
    }

    @Override
    public final void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 1L;
        }
        // requestRebind runs after the lock is released.
        requestRebind();
    }

    @Override
    public final boolean onFieldChange(int localFieldId, int fieldId, BaseObservable observable) {
        // No observable field is ever registered, so no change can mark this binding dirty.
        return false;
    }

    /**
     * The flag starts at zero, so no binding is pending until invalidateAll runs.
     */
    public ActivityTianqueWebviewBindingImpl(DataBindingComponent bindingComponent, View root, ImageView activityBarBack, ProgressBar activityBarProgress, ImageView activityBarRefresh, TextView activityBarTitle, WebView webview) {
        super(bindingComponent, root, activityBarBack, activityBarProgress, activityBarRefresh, activityBarTitle, webview);
    }
}
