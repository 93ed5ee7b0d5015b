package com.renberel.kiospasjambi.helper;

/**
 * Settings shared by every WebView of the app (web and HTML components, web items, custom web
 * pages): the screens that set up a WebView copy these switches and apply them to its
 * WebSettings, WebChromeClient and file chooser.
 */
public class SmartWebView {

    // run the page's JavaScript
    public static final boolean ASWP_JSCRIPT = true;

    // let a page's file input pick files to upload
    public static final boolean ASWP_FUPLOAD = true;

    // offer the camera next to the files when a page asks for a file
    public static final boolean ASWP_CAMUPLOAD = true;

    // let a page's file input pick more than one file
    public static final boolean ASWP_MULFILE = true;

    // let a page ask for the device's location
    public static final boolean ASWP_LOCATION = true;

    // ask the user to rate the app after a while
    public static final boolean ASWP_RATINGS = true;

    // show a progress bar while a page loads
    public static final boolean ASWP_PBAR = true;

    // let the user zoom a page with two fingers
    public static final boolean ASWP_ZOOM = true;

    // let the WebView remember what was typed into forms
    public static final boolean ASWP_SFORM = false;

    // the page is bundled with the app (no JavaScript switch from the settings then)
    public static final boolean ASWP_OFFLINE = false;

    // open links to other sites outside the app
    public static final boolean ASWP_EXTURL = true;

    // the kinds of files a page's file input may pick
    public static final String ASWV_F_TYPE = "*/*";

    private SmartWebView() {
    }
}
