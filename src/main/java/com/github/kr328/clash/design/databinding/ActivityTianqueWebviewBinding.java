/*
 * Keeps typed references to the views of a layout built around a WebView: two image views, a
 * progress bar, a title text and the WebView itself. The constructor stores each one in a final
 * public field. It passes zero to ViewDataBinding as the count of observed local fields, so this
 * binding watches no observable data.
 */
package com.github.kr328.clash.design.databinding;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

public abstract class ActivityTianqueWebviewBinding extends ViewDataBinding {
    public static final int $r8$clinit;
    public final ImageView activityBarBack;
    public final ProgressBar activityBarProgress;
    public final ImageView activityBarRefresh;
    public final TextView activityBarTitle;
    public final WebView webview;

    static {
        $r8$clinit = 0;
    }

    public ActivityTianqueWebviewBinding(DataBindingComponent component, View root, ImageView activityBarBack, ProgressBar activityBarProgress, ImageView activityBarRefresh, TextView activityBarTitle, WebView webview) {
        super(component, root, 0);
        this.activityBarBack = activityBarBack;
        this.activityBarProgress = activityBarProgress;
        this.activityBarRefresh = activityBarRefresh;
        this.activityBarTitle = activityBarTitle;
        this.webview = webview;
    }
}
