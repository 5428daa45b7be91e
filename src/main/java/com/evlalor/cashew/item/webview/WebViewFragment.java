package com.evlalor.cashew.item.webview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.evlalor.cablepark.R;
import com.evlalor.cashew.activity.fragment.BaseTabFragment;
import com.evlalor.cashew.config.AppGlobals;
import com.evlalor.cashew.data.DataManager;
import com.evlalor.cashew.data.cache.CacheManager;
import com.evlalor.cashew.item.ItemOpener;
import com.evlalor.cashew.tool.AppUtils;
import com.evlalor.cashew.tool.UrlUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

@SuppressLint("DefaultLocale")
public class WebViewFragment extends BaseTabFragment {
	
	private WebView webView;
	private String pageUrl;
	/**
	 * Lowercased host of pageUrl, or null when it cannot be parsed; a null host makes isPageOrigin
	 * false and skips the reload on resume.
	 */
	private String pageHost;
	/**
	 * True only for tt links whose link type is RSSWebView; in that mode injectedScript runs after
	 * every finished page.
	 */
	private boolean rssMode;
	/**
	 * When true, a back press outside fullscreen lets the tab be left; when false, the page's
	 * backButtonPressed() script function is called instead.
	 */
	private boolean exitOnBack = true;
	/**
	 * Set when a custom video view is shown and cleared when it is hidden.
	 */
	private boolean fullscreen = false;
	/**
	 * Static, so every instance shares it; in RSS mode it is appended to "javascript:" after each
	 * page finishes loading.
	 */
	public static String injectedScript;
	private VideoChromeClient chromeClient = new VideoChromeClient();
	
	/**
	 * Stores the tab key and URL under the same argument keys that onCreate reads back.
	 */
	public static WebViewFragment newInstance(String tabKey, String url) {
        WebViewFragment f = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString("kwTabKey", tabKey);
        args.putString("kwUrl", url);
        f.setArguments(args);
        
        return f;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tabKey = getArguments().getString("kwTabKey");
		url = getArguments().getString("kwUrl");
		pageUrl = UrlUtils.isTtLink(url) ? UrlUtils.buildContentUrl(AppGlobals.appConfig.getAppKey(), url) : url;
		if(!pageUrl.matches("^[a-z]+://.*$")) pageUrl = "http://" + pageUrl;
		
		try {
			// This local url hides the field only inside the try block; the field url is used
			// again below.
			URL url = new URL(pageUrl);
			pageHost = url.getHost().toLowerCase();
		} catch (MalformedURLException e) {
			pageHost = null;
			Toast.makeText(getActivity(), R.string.webview_bad_url, Toast.LENGTH_LONG).show();
		}
		
		// Uses the original argument URL, not pageUrl, to tell whether this is an RSS page.
		rssMode = (UrlUtils.isTtLink(url) && UrlUtils.getLinkType(url).equals("RSSWebView"));
	}

	@SuppressLint("SetJavaScriptEnabled")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.webview, container, false);
		
		loadTableView();

		webView = (WebView) view.findViewById(R.id.content);
		webView.setBackgroundColor(Color.TRANSPARENT);
		
		webView.setWebViewClient(new PageClient());
		webView.setWebChromeClient(chromeClient);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		
		// The app cache for this app key is kept in the webview directory that CacheManager
		// resolves.
		File webviewDir = CacheManager.getFile(CacheManager.getWebviewDirectoryPath(AppGlobals.appConfig.getAppKey()));
		
		WebSettings webSettings = webView.getSettings();
		webSettings.setAllowFileAccess(true);
		
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		// Pinch zoom stays on, but the on-screen zoom buttons are hidden; the setter exists only
		// from API 11.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) webSettings.setDisplayZoomControls(false);

		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		webSettings.setGeolocationEnabled(true);
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setAppCacheEnabled(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setDomStorageEnabled(true);
		
		webSettings.setAppCacheEnabled(true);
        // The initial app cache cap is 8 * 1024 * 1024 = 8,388,608 bytes; onReachedMaxAppCacheSize
        // raises it when the WebView asks for more.
        webSettings.setAppCacheMaxSize(8*1024*1024);
        webSettings.setAppCachePath(webviewDir.getAbsolutePath());
        
		// The page starts loading before the view is returned, so PageClient callbacks may arrive
		// while the fragment is still attaching its view.
		webView.loadUrl(pageUrl);
		fadeOutView();

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		// pages from lengow.mobi are reloaded whenever the fragment resumes
		if(pageHost != null && pageHost.endsWith("lengow.mobi")) webView.reload();
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		// The WebView is hidden and its listeners released before destroy(), and all of this
		// happens before super.onDestroy.
		webView.setVisibility(View.GONE);
		chromeClient = null;
		AppUtils.releaseViewListeners(view);
		webView.destroy();
		System.gc();
		super.onDestroy();
	}
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Item id 0 is the id that onOptionsItemSelected treats as refresh.
        MenuItem item = menu.add(0, 0, 0, R.string.menu_refresh);
        item.setIcon(R.drawable.ic_menu_refresh);
		MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_NEVER);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled = true;
        switch (item.getItemId()) {
            case 0: // Refresh page
    			// Reloads only when DataManager reports a connection; otherwise the page is left
    			// as is and a toast explains why.
    			if(DataManager.isOnline(getActivity().getApplicationContext())) {
    				webView.reload();
    			} else {
    				Toast.makeText(getActivity(), R.string.error_no_connection, Toast.LENGTH_LONG).show();
    			}
                break;
            default:
            	handled = false;
        }
        return handled;
    }

	private boolean isPageOrigin(String origin) {
		if (pageHost == null || origin == null) return false;
		try {
			return pageHost.equals(new URL(origin).getHost().toLowerCase());
		} catch (MalformedURLException e) {
			return false;
		}
	}

	 @Override
    public boolean isTabSwitchAllowed() {
		// Returns true only when the tab may be left; in fullscreen the back press closes the
		// video instead, and with exitOnBack false it goes to the page's script.
		boolean allowed = false;
		
		if(fullscreen) chromeClient.onHideCustomView();
		else if(exitOnBack) allowed = true;
		else webView.loadUrl("javascript:backButtonPressed();");
		
		return allowed;
	}
	 
	 
	private class PageClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The WebView stays invisible and the loading layout stays shown until onPageFinished;
			// getView() can be null here, hence the check.
			view.setVisibility(View.INVISIBLE);
			if(getView() != null) getView().findViewById(R.id.loading_layout).setVisibility(View.VISIBLE);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			// The script runs after every finished page in RSS mode, including pages reached by
			// following links.
			if(rssMode) view.loadUrl("javascript:" + injectedScript); 
			view.setVisibility(View.VISIBLE);
			if(getView() != null) getView().findViewById(R.id.loading_layout).setVisibility(View.GONE);
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean handled = true;

			// Any URL ending in "pdf", with or without a dot, and any app link are opened through
			// ItemOpener in this tab; returning true stops the WebView from loading them, while
			// false lets it load normally.
			if(url.endsWith("pdf")) { 
				ItemOpener.openItem(getActivity(), tabKey, url);
			} else if(UrlUtils.isAppLink(url)) {
				ItemOpener.openItem(getActivity(), tabKey, url);
			}
			else handled = false;

			return handled;
		}
		
       @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {

            try {
                URL url = new URL(pageUrl); // if app url specifies credentials and if the location matches, pass them
                int port = url.getPort();
                if (port == -1) port = url.getDefaultPort();
                if ((url.getHost() + ":" + port).equals(host)) {
                    String userInfo = UrlUtils.extractUserInfo(pageUrl);
                    if (userInfo != null) {
                        // userInfo is "user:password", split at the first colon; with no colon the
                        // password is empty.
                        String[] parts = userInfo.split(":", 2);
                        handler.proceed(parts[0], parts.length > 1 ? parts[1] : "");
                        return;
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
				com.crash.reporting.ErrorReporter.logException(e);
            }
            // Every other case, including a parse failure, falls through to the default
            // WebViewClient handling.
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }
       
       @SuppressLint("NewApi")
	   @Override
       public void  onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) { 
    	   // Every SSL error cancels the load, so no page with a certificate problem is shown.
    	   handler.cancel();
       }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Load errors are only logged; the page is left as the WebView shows it.
            Log.w("WebViewActivity", "error " + errorCode + ": " + description);
            Log.w("WebViewActivity", "url was: " + failingUrl);
        }
	}
	
    private class VideoChromeClient extends WebChromeClient {
    	/**
    	 * The view moved into the video container, plus the callback that tells the WebView it was
    	 * hidden; both are cleared in onHideCustomView.
    	 */
    	private View customView;
    	private CustomViewCallback customViewCallback;
    	
		@Override
    	public void onShowCustomView(View view, CustomViewCallback callback) {
    	    super.onShowCustomView(view, callback);
    	    // Only a FrameLayout custom view is handled; any other view gets just the superclass
    	    // call, and fullscreen stays false.
    	    if (view instanceof FrameLayout) {
    	        FrameLayout frame = (FrameLayout) view;
    	        View focusedChild = frame.getFocusedChild();
    	        if (focusedChild instanceof VideoView) {
    	            VideoView video = (VideoView) focusedChild;
    	            video.start();
    	        }
    	        customViewCallback = callback;
    	        // The focused child, or the frame itself when nothing has focus, is taken out of its
    	        // parent, because a view can be added to only one parent at a time.
    	        this.customView = focusedChild != null ? focusedChild : frame;
    	        if (customView.getParent() != null) ((ViewGroup) customView.getParent()).removeView(customView);
    	        
    	        //show video in view
    	        Activity activity = getActivity();
    	        // Swaps the activity's app container for its video container and hides tab
    	        // navigation; onHideCustomView undoes each of these steps.
    	        ViewGroup videoContainer = (ViewGroup) activity.findViewById(R.id.video_container);
    	        View appContainer = activity.findViewById(R.id.app_container);
    	        videoContainer.removeAllViews();
    	        videoContainer.addView(customView);
    	        videoContainer.setVisibility(View.VISIBLE);
    	        appContainer.setVisibility(View.INVISIBLE);
    	        getCashewActivity().getTabController().hideNavigation();

    	        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	        fullscreen = true;
    	    }
    	}

    	@Override
    	public void onHideCustomView() {
    	    super.onHideCustomView();
    	    // Does nothing unless a custom view is currently shown, so repeated hide calls are
    	    // harmless.
    	    if(fullscreen) {
    	    	// hide custom view
    	    	if (customView instanceof VideoView) {
    	    		VideoView focusedChild = (VideoView) customView;
    	    		focusedChild.pause();
    	    	}
    	    	// Tells the WebView the custom view is gone before the app containers are
    	    	// restored.
    	    	customViewCallback.onCustomViewHidden();
    	    	
    	    	// show app content again
    	    	Activity activity = getActivity();
    	        ViewGroup videoContainer = (ViewGroup) activity.findViewById(R.id.video_container);
    	        View appContainer = activity.findViewById(R.id.app_container);
    	        videoContainer.removeAllViews();
    	        videoContainer.setVisibility(View.GONE);
    	        appContainer.setVisibility(View.VISIBLE);
    	        getCashewActivity().getTabController().showNavigation();
    	        
    	        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	        fullscreen = false;
    	        customViewCallback = null;
    	        customView = null;
    	    }
    	}
    	
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // The page's own host gets location access at once, and it is not remembered (third
            // argument false); any other origin is asked through a dialog that cannot be
            // cancelled.
            if (isPageOrigin(origin)) {
                callback.invoke(origin, true, false);
                return;
            }
            new AlertDialog.Builder(webView.getContext())
                    .setTitle(origin)
                    .setMessage("Allow this site to access your location?")
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    callback.invoke(origin, true, false);
                                }
                            })
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    callback.invoke(origin, false, false);
                                }
                            })
                    .show();
        }
        
        @Override
		public void onReachedMaxAppCacheSize(long spaceNeeded, long requiredStorage, WebStorage.QuotaUpdater quotaUpdater) {
			// Doubles the requested space each time: if 5 MB is needed, the quota is set to 10 MB.
			quotaUpdater.updateQuota(spaceNeeded * 2);
		}
         
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            new AlertDialog.Builder(view.getContext())
                    .setMessage(message)
                    .setCancelable(false)
                    .setNeutralButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog,
                                                            int which) {
                                    result.confirm();
                                }
                            })
                    .show();
            // Returning true tells the WebView the alert is handled here; the page waits until OK
            // calls confirm().
            return true;
        }
	}
}
