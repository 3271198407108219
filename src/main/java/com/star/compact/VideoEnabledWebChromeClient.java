package com.star.compact;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * Shows the page's fullscreen (video) view in videoLayout in place of nonVideoLayout, and reports
 * entering and leaving fullscreen through ToggledFullscreenCallback.
 */
class VideoEnabledWebChromeClient extends WebChromeClient {

    interface ToggledFullscreenCallback {
        void toggledFullscreen(boolean fullscreen);
    }

    private View nonVideoLayout;
    private ViewGroup videoLayout;
    private View loadingView;
    private ToggledFullscreenCallback toggledFullscreenCallback;
    // Both are set only while a custom view is shown.
    private View videoView;
    private CustomViewCallback videoViewCallback;

    /**
     * The web view and activity are taken for the callers' sake; the activity reacts to fullscreen
     * through the callback.
     */
    VideoEnabledWebChromeClient(View nonVideoLayout, ViewGroup videoLayout, View loadingView,
                                VideoEnabledWebView webView, Activity activity) {
        this.nonVideoLayout = nonVideoLayout;
        this.videoLayout = videoLayout;
        this.loadingView = loadingView;
    }

    void setOnToggledFullscreen(ToggledFullscreenCallback callback) {
        this.toggledFullscreenCallback = callback;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        videoView = view;
        videoViewCallback = callback;
        nonVideoLayout.setVisibility(View.GONE);
        videoLayout.addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        videoLayout.setVisibility(View.VISIBLE);
        if (toggledFullscreenCallback != null) {
            toggledFullscreenCallback.toggledFullscreen(true);
        }
    }

    @Override
    public void onHideCustomView() {
        // The page may hide the view after onBackPressed already did.
        if (videoView == null) {
            return;
        }
        videoLayout.removeView(videoView);
        videoLayout.setVisibility(View.GONE);
        nonVideoLayout.setVisibility(View.VISIBLE);
        videoView = null;
        videoViewCallback = null;
        if (toggledFullscreenCallback != null) {
            toggledFullscreenCallback.toggledFullscreen(false);
        }
    }

    @Override
    public View getVideoLoadingProgressView() {
        return loadingView;
    }

    /**
     * Leaves fullscreen if a custom view is shown. True when it did, so the press is consumed.
     */
    boolean onBackPressed() {
        if (videoView == null) {
            return false;
        }
        videoViewCallback.onCustomViewHidden();
        onHideCustomView();
        return true;
    }
}
