package com.renberel.kiospasjambi.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

/**
 * The ViewPager of the app's top and bottom navigation. A page may hold a WebView whose content
 * scrolls sideways (a wide table, a zoomed page): while the WebView shown on the current page can
 * still scroll in the direction of a horizontal drag, the drag goes to the WebView instead of
 * turning the page. The host tells the pager which WebView the current page shows.
 */
public class WebViewViewPager extends ViewPager {

    private WebView currentPageWebView;

    public WebViewViewPager(Context context) {
        super(context);
    }

    public WebViewViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param webView the WebView of the page now shown, or null when that page has none
     */
    public void setCurrentPageWebView(WebView webView) {
        this.currentPageWebView = webView;
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        WebView webView = currentPageWebView;
        if (webView != null && webView.isShown() && isInside(webView, x, y)) {
            if (webView.canScrollHorizontally(-dx)) {
                return true;
            }
        }
        return super.canScroll(v, checkV, dx, x, y);
    }

    // whether the point (x, y), in this pager's own coordinates, falls on the given descendant
    private boolean isInside(View child, int x, int y) {
        if (!isDescendant(child)) {
            return false;
        }
        Rect rect = new Rect();
        child.getDrawingRect(rect);
        offsetDescendantRectToMyCoords(child, rect);
        return rect.contains(x + getScrollX(), y + getScrollY());
    }

    private boolean isDescendant(View child) {
        ViewParent parent = child.getParent();
        while (parent != null) {
            if (parent == this) {
                return true;
            }
            parent = parent.getParent();
        }
        return false;
    }
}
