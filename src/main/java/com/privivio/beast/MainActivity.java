/*
 * Hosts a single WebView on the platform hostname and adds native behaviour around it: splash and
 * progress display, saved-credential login, downloads, file uploads and fullscreen video. onCreate
 * reads saved preferences, registers download receivers and installs the WebView clients, then
 * either posts a login or loads the start page. Page callbacks update shared fields such as
 * isLoggedIn, preferredURL and displayType, and the options menu reads those fields to decide what
 * to show. Downloads run through DownloadManager, and the two receivers open the finished file.
 * The custom-view client swaps the whole content view for a fullscreen container and swaps it back
 * when the video ends.
 */
package com.privivio.beast;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.util.List;

import org.apache.http.util.EncodingUtils;

public class MainActivity extends Activity {

	/**
	 * Holds a menu item id, not a flag. The menu hides the item for the current mode and shows the
	 * other one, so the user can switch between them.
	 */
	private int displayType = R.id.menuMobile;
	private boolean isTablet = false;
	private static final int FILECHOOSER_RESULTCODE   = 1;
	private ActionBar actionBar;
	/**
	 * Pending upload callback, set by openFileChooser and consumed once in onActivityResult. It is
	 * cleared after delivery so each callback receives exactly one value.
	 */
	private ValueCallback<Uri> mUploadMessage;
	/**
	 * Camera output target created for each chooser launch and returned when the result is treated
	 * as a capture.
	 */
	private Uri outputFileUri;
	private WebView myWebView;
	private DownloadManager mgr = null;
	private WMWebChromeClient mWebChromeClient = null;
	private View mCustomView;
	private RelativeLayout mContentView;
	private FrameLayout mCustomViewContainer;
	private WebChromeClient.CustomViewCallback mCustomViewCallback;
	private String protocol = "https";
	/**
	 * Makes sure preferredURL is replaced at most once, by the first matching subdomain seen in
	 * onPageFinished.
	 */
	private boolean checkedPreferredURL = false;
	private String preferredURL = "";
	private String savedUsername = "";
	private String savedPassword = "";
	private boolean settingsShown = false;
	private boolean isLoggedIn = false;
	private boolean autoLoginTried = false;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Results for other request codes skip straight to super. With no pending callback there
		// is nothing to deliver.
		if(requestCode == FILECHOOSER_RESULTCODE) {
			if(null == mUploadMessage) {
				return;
			}
			// Decides between the camera file and picked content. A null intent counts as a
			// capture only when the result is RESULT_OK. An intent counts as a capture only when
			// its action is ACTION_IMAGE_CAPTURE; otherwise its data URI is used.
			boolean isCaptured = true;
			if(intent == null) {
				isCaptured = (resultCode == RESULT_OK);
			}
			else {
				String action = intent.getAction();
				if(action == null) {
					isCaptured = false;
				}
				else {
					isCaptured = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
				}
			}
			// Cancelling with a null intent yields null, which still notifies the page that the
			// chooser closed without a file.
			Uri result = (isCaptured) ? outputFileUri : 
				intent == null ? null : intent.getData();
			mUploadMessage.onReceiveValue(result);
			mUploadMessage = null;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	BroadcastReceiver downloadComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            // -1 is the default for a missing extra, so only a real download id reaches
            // openDownloadedFile.
            long fileID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if(fileID > -1) {
            	openDownloadedFile(fileID);
            }
            else {
            	getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	            Toast.makeText(ctxt, R.string.fileNotFound, Toast.LENGTH_LONG).show();
            }
        }
    };
	
	BroadcastReceiver notificationClick = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
        	// Only the first clicked id is examined, even if the notification carries several.
        	long[] fileIDs = intent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS);
            if(fileIDs != null && fileIDs.length != 0) {
            	long fileID = fileIDs[0];
            	if(fileID > -1) {
	    			Cursor c = mgr.query(new DownloadManager.Query().setFilterById(fileID));
	    			if(c == null) {
	    				Toast.makeText(ctxt, R.string.fileNotFound, Toast.LENGTH_LONG).show();
	    			}
	    			else {
	    				// Reads the download's status and maps it to an action. Only a successful
	    				// download is opened; pending, running or paused ones get an "incomplete"
	    				// message, failed ones a failure message, and anything else "not found".
	    				c.moveToFirst();
	    				String msg = "";
	    				switch(c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
	    					case DownloadManager.STATUS_SUCCESSFUL: openDownloadedFile(fileID); break;
	    					case DownloadManager.STATUS_PENDING: case DownloadManager.STATUS_RUNNING: case DownloadManager.STATUS_PAUSED:
	    						msg = getString(R.string.downloadIncomplete); break;
	    					case DownloadManager.STATUS_FAILED: msg = getString(R.string.downloadFailed); break;
	    					default: msg = getString(R.string.fileNotFound); break;
	    				}
	    				// An empty message means openDownloadedFile already handled the row, so no
	    				// extra toast is shown.
	    				if(!msg.isEmpty()) {
	    					Toast.makeText(ctxt, msg, Toast.LENGTH_LONG).show();
	    				}
	    				c.close();
	    			}
            	}
            	else {
		            Toast.makeText(ctxt, R.string.fileNotFound, Toast.LENGTH_LONG).show();
            	}
            }
            else {
	            Toast.makeText(ctxt, R.string.fileNotFound, Toast.LENGTH_LONG).show();
            }
        }
    };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Explicitly set the preferred URL
		preferredURL = getString(R.string.platformHostname);
		
		// Get the saved username and password
		SharedPreferences prefs = getSharedPreferences("WMPrefs", MODE_PRIVATE);
		// Empty defaults mean auto-login is attempted only when both a username and a password
		// were stored earlier.
		savedUsername = prefs.getString("username", "");
		savedPassword = prefs.getString("password", "");
		settingsShown = prefs.getBoolean("settingsShown", false);
		
		// Load up the web view
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this comes first.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		// Cookies are enabled and synced so that the session cookie can later be copied into
		// DownloadManager requests.
		CookieSyncManager.createInstance(this);
		CookieManager.getInstance().setAcceptCookie(true);
		mgr = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		// Both receivers stay registered for the activity's lifetime and are unregistered in
		// onDestroy.
		registerReceiver(downloadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        registerReceiver(notificationClick, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));
		
		// Determine whether this is a tablet
		Configuration config = getResources().getConfiguration();
		// Large and xlarge screen layouts count as tablets and start in desktop display; every
		// other size starts in mobile display.
		if((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE
		|| (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			isTablet = true;
			displayType = R.id.menuDesktop;
		}
		else {
			isTablet = false;
			displayType = R.id.menuMobile;
		}
		// Chooses plain http only for hostnames containing this marker; all other hosts use https.
		if(preferredURL.contains("staging.example")) {
			protocol = "http";
		}
		
		// Load the web view
		actionBar = getActionBar();
        actionBar.setHomeButtonEnabled(true);
		setContentView(R.layout.activity_main);
		myWebView = (WebView) findViewById(R.id.webView1);
		// The splash stays visible and the WebView stays invisible until hideSplash runs after a
		// page finishes.
		final ImageView splashScreen = (ImageView) findViewById(R.id.splash1);
		setProgressBarVisibility(true);
		splashScreen.setVisibility(View.VISIBLE);
		// Software rendering is the default. setOrientation turns it off only for the training and
		// module pages.
		myWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		myWebView.setVisibility(View.INVISIBLE);
		myWebView.setWebViewClient(new WebViewClient() {
			// This handler and runnable are shared by onPageFinished, which schedules the splash
			// removal, and onPageStarted, which cancels it.
			final Handler handler = new Handler();
			final Runnable hideSplash = new Runnable() {
				public void run () {
					splashScreen.setVisibility(View.GONE);
					myWebView.setVisibility(View.VISIBLE);
				}
			};
			
	        @Override
	        public void onPageFinished(WebView view, String url) {
	        	setOrientation(url);
	        	// Waits 2000 ms before revealing the page. A new navigation inside that window
	        	// cancels the reveal, so redirect chains stay behind the splash.
	        	handler.postDelayed(hideSplash, 2000);
	        	// Rebuilds the menu because its visible items depend on the URL that just
	        	// finished.
	        	invalidateOptionsMenu();
	        	setProgressBarVisibility(false);
	        	String domain = Uri.parse(url).getHost();
	        	// Adopts a subdomain of the configured host once. For example, with preferredURL
	        	// "a.example.com" the suffix is ".example.com", so a page on "b.example.com"
	        	// replaces it and later links and logins use that host.
	        	if(domain != null && !domain.isEmpty() && !domain.equals(getString(R.string.platformHostname)) && !checkedPreferredURL
	        		&& domain.endsWith(preferredURL.substring(preferredURL.indexOf('.')))) {
	        		preferredURL = domain;
	        		checkedPreferredURL = true;
	        	}
	            CookieSyncManager.getInstance().sync();
	            // Login state is inferred only from the URL. The login and forgot-password pages
	            // mean logged out; any other page means logged in.
	            if(url.contains("login-next.php") || url.contains("forgot.php")) {
	            	isLoggedIn = false;
	            }
	            else {
	            	isLoggedIn = true;
	            }
	            // Opens the settings dialog once after the first finished page. The persisted flag
	            // is written only by the dialog's buttons.
	            if(!settingsShown) {
	            	showSettings();
	            	settingsShown = true;
	            }
	            super.onPageFinished(view, url);
	        }
	        
	        @Override
	        public void onPageStarted(WebView view, String url, Bitmap favicon) {
	        	setOrientation(url);
	        	setProgressBarVisibility(true);
				handler.removeCallbacks(hideSplash);
	        	super.onPageStarted(view, url, favicon);
	        }
	        
	        @Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        	// Returning true drops navigation to about:blank. Every other URL loads inside
	        	// this WebView instead of an external browser.
	        	if(url.equals("about:blank")) {
	        		return true;
	        	}
	        	return false;
	        }
	        
	        @Override
	        public void onLoadResource(WebView view, String url) {
	        	// Stops any load of about:blank, matching shouldOverrideUrlLoading.
	        	if(url.equals("about:blank")) {
	        		view.stopLoading();
	        		return;
	        	}
	        	try {
		    		String domain = Uri.parse(url).getHost();
		    		List<String> path = Uri.parse(url).getPathSegments();
		    		// A URL with no path segments throws here. The catch then returns without
		    		// calling super or showing progress.
		    		String filename = path.get(path.size() - 1);
		    		// Names beginning with "{{" or lacking a dot are never diverted and load
		    		// normally.
		    		if(!filename.startsWith("{{") && filename.contains(".")) {
		    			// Any resource with one of these extensions is stopped and handed to
		    			// DownloadManager instead of being rendered.
		    			if(filename.endsWith(".vcf") || filename.endsWith(".ai") || filename.endsWith(".ind") || filename.endsWith(".fla")
		    				|| filename.endsWith(".psd") || filename.endsWith(".eps") || filename.endsWith(".rar") || filename.endsWith(".sit")
		    				|| filename.endsWith(".sitx") || filename.endsWith(".qzip") || filename.endsWith(".zip") || filename.endsWith(".odt")
		    				|| filename.endsWith(".ods") || filename.endsWith(".odb") || filename.endsWith(".odp") || filename.endsWith(".odg")
		    				|| filename.endsWith(".odf") || filename.endsWith(".sxw") || filename.endsWith(".sxc") || filename.endsWith(".csv")
		    				|| filename.endsWith(".doc") || filename.endsWith(".docx") || filename.endsWith(".rtf") || filename.endsWith(".ppt")
		    				|| filename.endsWith(".pps") || filename.endsWith(".pptx") || filename.endsWith(".ppsx") || filename.endsWith(".xls")
		    				|| filename.endsWith(".xlx") || filename.endsWith(".xlsm") || filename.endsWith(".pub") || filename.endsWith(".mpp")
		    				|| filename.endsWith(".prj") || filename.endsWith(".mpxj") || filename.endsWith(".swf") || filename.endsWith(".mpg")
		    				|| filename.endsWith(".mpeg") || filename.endsWith(".wmv") || filename.endsWith(".avi") || filename.endsWith(".mov")
		    				|| filename.endsWith(".3gp") || filename.endsWith(".wma") || filename.endsWith(".wav")
		    				|| filename.endsWith(".eml") || filename.endsWith(".txt") || filename.endsWith(".log") || filename.endsWith(".flv")) {
		    				view.stopLoading();
		    				handleNonWebFile(view, url, filename);
		    				return;
		    			}
		    			else {
		    				// Only on the preferred host, and only for PHP, pdfgen, ctrl, kpi or
		    				// api URLs whose last segment is a print or export endpoint. For
		    				// example, ".../admin/generateCSV.php?id=3" gives filename
		    				// "generateCSV.php", which is saved as "stats.csv".
		    				if(domain.equals(preferredURL)
		    					&& (filename.endsWith(".php") || url.contains("pdfgen") || filename.equals("download.php")
		    					|| filename.equals("ctrl") || url.contains("/kpi/") || url.contains("/api/"))
		    					&& (filename.startsWith("print") || filename.equals("generateCSV.php")
		    					|| filename.equals("generateExcel.php") || filename.equals("generatePDF.php")
		    					|| filename.equals("export.php"))) {
		    					if(filename.equals("generateCSV.php")) {
		    						filename = "stats.csv";
		    					}
		    					else if(filename.equals("generateExcel.php") || filename.equals("export.php")) {
		    						filename = "stats.xls";
		    					}
		    					else if(filename.equals("generatePDF.php")) {
		    						filename = "stats.pdf";
		    					}
		    					else if(filename.startsWith("print")) {
		    						filename = "report.pdf";
		    					}
		    					view.stopLoading();
		    					handleNonWebFile(view, url, filename);
		    					return;
		    				}
		    			}
		    		}
	        	} catch(Exception e) {
	        		e.printStackTrace();
	        		return;
	        	}
	        	setProgressBarVisibility(true);
	        	super.onLoadResource(view, url);
	        }
	        
	        @Override
	        public void onFormResubmission(WebView view, Message dontResend, Message resend) {
	            // Always resubmits POST data when the page is reloaded, without asking the user.
	            resend.sendToTarget();
	        }
	        
	        @SuppressWarnings("deprecation")
			@Override
	        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	        	String errorHtml = "<html><head><title>" + getString(R.string.errorPageTitle) + "</title></head>";
	        	errorHtml += "<body><h1>" + getString(R.string.errorPageHeading) + "</h1>";
	        	errorHtml += "<p>" + getString(R.string.errorPageText) + "</p>";
	        	// Builds a local error page whose link retries the failing URL. The URL is
	        	// HTML-escaped, and String.valueOf turns a null into "null".
	        	errorHtml += "<p><a href=\"" + TextUtils.htmlEncode(String.valueOf(failingUrl)) + "\">" + getString(R.string.tryAgain) + "</a></p></body></html>";
	        	view.loadData(errorHtml, "text/html", "utf-8");
	        }
	        
	        @SuppressWarnings("deprecation")
			private void setOrientation(String url) {
	        	
	        	// These training and module pages get hardware rendering, landscape orientation
	        	// and no action bar. All other pages restore software rendering, free rotation and
	        	// the action bar.
	        	if(url.contains("processHtmlTraining") || url.contains("viewHtmlTraining") || url.contains("viewHtmlActiv")
	        		|| url.contains("previewActiv") || url.contains("learningModule") || url.contains("previewScorm")
	        		|| url.contains("takeScorm")) {
	        		myWebView.setLayerType(View.LAYER_TYPE_NONE, null);
	        		// When the system auto-rotate setting is 1, either landscape direction follows
	        		// the sensor; otherwise the screen is fixed to normal landscape.
	        		int orientation = (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1)
	        			? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					setRequestedOrientation(orientation);
					actionBar.hide();
	        	}
				else {
					myWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
					actionBar.show();
	        	}
			}
	    });
		
		mWebChromeClient = new WMWebChromeClient() {
			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
				// The callback is stored before the chooser starts, because onActivityResult
				// delivers the result to it.
				mUploadMessage = uploadMsg;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("*/*");
				Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// Each launch pre-creates a timestamped JPEG path under DCIM/wm-photos. The camera
				// intent writes there, and the same URI is returned if a capture is detected.
				File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
				path = new File(path.getAbsolutePath() + File.separator + "wm-photos");
				if(!path.isDirectory()) {
					path.mkdirs();
				}
				String photoPath = path.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg";
				outputFileUri = Uri.fromFile(new File(photoPath));
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
				Intent chooserIntent = Intent.createChooser(i, getString(R.string.selectFile));
				// The camera is offered as an extra entry next to the generic content picker.
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{cameraIntent});
				startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE);
			}
			
			public void onProgressChanged(WebView view, int progress) {
			    // The window progress bar runs from 0 to 10000, so WebView progress 42 becomes
			    // 4200. Reaching 100 hides the bar.
			    MainActivity.this.setProgress(progress * 100);
			    if(progress == 100) {
			    	MainActivity.this.setProgressBarVisibility(false);
			    }
			}
			
			// This three-argument form ignores capture and reuses the two-argument chooser.
			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
				openFileChooser(uploadMsg, acceptType);
			}
		};
		
		myWebView.setWebChromeClient(mWebChromeClient);
		myWebView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				List<String> path = Uri.parse(url).getPathSegments();
				// Uses the last path segment as the file name. Only a URL with no path falls back
				// to URLUtil.guessFileName with the disposition and MIME type.
				String filename = path.isEmpty() ? URLUtil.guessFileName(url, contentDisposition, mimetype) : path.get(path.size() - 1);
				handleNonWebFile(myWebView, url, filename);
			}
		});
		
		WebSettings webSettings = myWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(false);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setDomStorageEnabled(true);
		String appVersion = "Unknown";
		try {
			appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch(android.content.pm.PackageManager.NameNotFoundException e) {}
		// Appends an app tag and version to the default user agent, or "Unknown" if the package
		// lookup fails.
		webSettings.setUserAgentString(webSettings.getUserAgentString() + "; Workplace App/" + appVersion);
		
		// Load the preferred URL
		String mobileDisplay = (isTablet) ? "false" : "true";
		// In a freshly created activity isLoggedIn and autoLoginTried are still false, so the
		// branch depends only on saved credentials. Posting the login replaces the normal
		// start-page load.
		if(!isLoggedIn && !autoLoginTried && !savedUsername.isEmpty() && !savedPassword.isEmpty()) {
			autoLogin(savedUsername, savedPassword);
			autoLoginTried = true;
		}
		else {
			myWebView.loadUrl(protocol + "://" + preferredURL + "/admin/ctrl?mobileApp=true&mobileDisplay=" + mobileDisplay);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Lets the WebView keep its history and page across recreation; onRestoreInstanceState
		// reverses this.
		myWebView.saveState(savedInstanceState);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		myWebView.restoreState(savedInstanceState);
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(downloadComplete);
		unregisterReceiver(notificationClick);
	}
		
	@Override
	public void onBackPressed() {
		// Back first leaves fullscreen video, then steps back through web history, and only then
		// closes the activity.
		if(mCustomView != null) {
			mWebChromeClient.onHideCustomView();
		}
		else {
			if(myWebView.canGoBack()) {
				myWebView.goBack();
			}
			else {
				super.onBackPressed();
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Load the default menu
		getMenuInflater().inflate(R.menu.menu, menu);
		
		// Return true to display the menu
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		String currentUrl;
		
		// Find out where we are
		try {
			currentUrl = myWebView.getUrl();
		}
		catch(Exception e) {
			currentUrl = "";
		}
		
		// Customize the menu
		try {
			// On the login pages the navigation and display items are hidden, and the display mode
			// resets to the device default.
			if(currentUrl.contains("login-next.php") || currentUrl.contains("forgot.php")) {
				menu.findItem(R.id.menuHome).setVisible(false);
				menu.findItem(R.id.menuLogout).setVisible(false);
				menu.findItem(R.id.menuDesktop).setVisible(false);
				menu.findItem(R.id.menuMobile).setVisible(false);
				displayType = (isTablet) ? R.id.menuDesktop : R.id.menuMobile;
			}
			else {
				int alternate;
				menu.findItem(R.id.menuHome).setVisible(true);
				menu.findItem(R.id.menuLogout).setVisible(true);
				// For example, on a tablet in desktop mode the desktop item is hidden and the
				// mobile item is shown.
				alternate = (displayType == R.id.menuDesktop) ? R.id.menuMobile : R.id.menuDesktop;
				menu.findItem(displayType).setVisible(false);
				menu.findItem(alternate).setVisible(true);
			}
			menu.findItem(R.id.menuCloseFullScreen).setVisible((mCustomView != null) ? true : false);
		}
		catch(Exception e) {
			menu.findItem(R.id.menuHome).setVisible(false);
			menu.findItem(R.id.menuLogout).setVisible(false);
			menu.findItem(R.id.menuDesktop).setVisible(false);
			menu.findItem(R.id.menuMobile).setVisible(false);
			menu.findItem(R.id.menuCloseFullScreen).setVisible(false);
			displayType = (isTablet) ? R.id.menuDesktop : R.id.menuMobile;
		}
		
		// Return true to display menu
		return true;
	    
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Handle item selection
		switch(item.getItemId()) {
			case android.R.id.home:
			case R.id.menuHome:
				myWebView.loadUrl(protocol + "://" + preferredURL + "/admin/ctrl?page=home/homePage");
				return true;
			case R.id.menuReload:
				// Reloads through JavaScript inside the current page instead of reloading the
				// WebView directly.
				myWebView.loadUrl("javascript: window.location.reload(true);");
				return true;
			case R.id.menuDesktop:
			case R.id.menuMobile:
				switchDisplay(item.getItemId());
				return true;
			case R.id.menuCloseFullScreen:
				mWebChromeClient.onHideCustomView();
				return true;
			case R.id.menuAbout:
				showAbout();
				return true;
			case R.id.menuSettings:
				showSettings();
				return true;
			case R.id.menuLogout:
				// Resets the display mode before logging out. The logout URL asks for mobile
				// display on phones and desktop display on tablets.
				displayType = (isTablet) ? R.id.menuDesktop : R.id.menuMobile;
				myWebView.loadUrl(protocol + "://" + preferredURL + "/admin/index.php?logout=true&mobileDisplay=" + String.valueOf(!isTablet));
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	    
	}
	
	private void showAbout() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String versionName = "";
		try {
			// A failed version lookup leaves the title with an empty version suffix.
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch(android.content.pm.PackageManager.NameNotFoundException e) {}
		builder.setTitle(getString(R.string.aboutTitle) + " " + versionName);
		builder.setMessage(R.string.aboutMessage);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	private void showSettings() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final LinearLayout settingsLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.login_settings, null);
		EditText unText = (EditText) settingsLayout.findViewById(R.id.username);
		unText.setText(savedUsername);
		EditText pwText = (EditText) settingsLayout.findViewById(R.id.password);
		pwText.setText(savedPassword);
		builder.setView(settingsLayout);
		// Logged-out users get a Login button that also records settingsShown; logged-in users get
		// a Save button. Both store the fields in WMPrefs and post a login only if still logged
		// out when clicked.
		if(!isLoggedIn) {
			builder.setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					EditText usernameText = (EditText) settingsLayout.findViewById(R.id.username);
	            	EditText passwordText = (EditText) settingsLayout.findViewById(R.id.password);
	            	savedUsername = usernameText.getText().toString();
	            	savedPassword = passwordText.getText().toString();
	            	settingsShown = true;
	            	SharedPreferences.Editor editor = getSharedPreferences("WMPrefs", MODE_PRIVATE).edit();
	            	editor.putString("username", savedUsername);
	            	editor.putString("password", savedPassword);
	            	editor.putBoolean("settingsShown", settingsShown);
	            	editor.commit();
	            	if(!isLoggedIn) {
	            		autoLogin(savedUsername, savedPassword);
	            	}
					dialog.dismiss();
				}
			});
		}
		else {
			builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					EditText usernameText = (EditText) settingsLayout.findViewById(R.id.username);
	            	EditText passwordText = (EditText) settingsLayout.findViewById(R.id.password);
	            	savedUsername = usernameText.getText().toString();
	            	savedPassword = passwordText.getText().toString();
	            	SharedPreferences.Editor editor = getSharedPreferences("WMPrefs", MODE_PRIVATE).edit();
	            	editor.putString("username", savedUsername);
	            	editor.putString("password", savedPassword);
	            	editor.commit();
	            	if(!isLoggedIn) {
	            		autoLogin(savedUsername, savedPassword);
	            	}
					dialog.dismiss();
				}
			});
		}
		// Cancel wipes the stored credentials and marks settings as shown, so auto-login stops and
		// the dialog is not opened automatically again.
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
            	savedUsername = "";
            	savedPassword = "";
            	SharedPreferences.Editor editor = getSharedPreferences("WMPrefs", MODE_PRIVATE).edit();
            	editor.putString("username", "");
            	editor.putString("password", "");
            	editor.putBoolean("settingsShown", true);
            	editor.commit();
				dialog.dismiss();
			}
		});
		builder.setTitle(getString(R.string.settingsTitle));
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	private void autoLogin(String un, String pw) {
		String url = protocol + "://" + preferredURL + "/admin/login-next.php?mobileApp=true&appVersion=1.3.0";
		// Values are URL-encoded into a form body and posted as UTF-8 to the login page, the same
		// way the web form submits.
		String postData = "username=" + Uri.encode(un) + "&password=" + Uri.encode(pw) + "&submitFrm=1";
		myWebView.postUrl(url, EncodingUtils.getBytes(postData, "UTF-8"));
	}
	
	private void switchDisplay(int menuId) {
		// Records the chosen mode so the menu offers the other one next time, then reloads the
		// controller with the matching flag.
		displayType = menuId;
		boolean showMobile = (menuId == R.id.menuMobile) ? true : false;
		myWebView.loadUrl(protocol + "://" + preferredURL + "/admin/ctrl?mobileDisplay=" + String.valueOf(showMobile));
	}
	
	public void handleNonWebFile(WebView view, String fileurl, String filename) {
		// Leaves fullscreen while the download starts; the failure path and openDownloadedFile set
		// it again.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		path = new File(path.getAbsolutePath() + File.separator + "wm-downloads");
		try {
			Toast.makeText(this, "Starting Download...", Toast.LENGTH_LONG).show();
			if(!path.isDirectory()) {
				path.mkdirs();
			}
			DownloadManager.Request request = new DownloadManager.Request(Uri.parse(fileurl));
			request.allowScanningByMediaScanner();
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			// Files are saved under Downloads/wm-downloads with the given name. Completion
			// triggers the downloadComplete receiver.
			request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "wm-downloads" + File.separator + filename);
			// Copies the WebView cookies for this URL into the request so the download carries the
			// same session.
			request.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(fileurl));
			mgr.enqueue(request);
		}
		catch (Exception e) {
		    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            Toast.makeText(this, R.string.saveFailed, Toast.LENGTH_LONG).show();
		}
	}
	
	public void openDownloadedFile(long fileID) {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		Cursor c = mgr.query(new DownloadManager.Query().setFilterById(fileID));
		if(c == null) {
			Toast.makeText(this, R.string.fileNotFound, Toast.LENGTH_LONG).show();
		}
		else {
			// Opens the file only if its row exists and reports success, using DownloadManager's
			// URI and MIME type.
			if(c.moveToFirst() && c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
				Uri fileurl = mgr.getUriForDownloadedFile(fileID);
			    Intent theIntent = new Intent(Intent.ACTION_VIEW);
			    theIntent.setDataAndType(fileurl, mgr.getMimeTypeForDownloadedFile(fileID));
				theIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Checks for a handling app first, so a file type with no viewer shows a toast
				// instead of startActivity failing.
				List<ResolveInfo> list = getPackageManager().queryIntentActivities(theIntent, PackageManager.MATCH_DEFAULT_ONLY);
				if(list.size() > 0) {
				    startActivity(theIntent);
				}
				else {
					Toast.makeText(this, R.string.unknownFile, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.downloadFailed, Toast.LENGTH_LONG).show();
			}
			c.close();
		}
	}

	/**
	 * Manages fullscreen custom views such as HTML5 video by swapping the activity's content view,
	 * and closes them when playback ends or fails.
	 */
	private class WMWebChromeClient extends WebChromeClient implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
		
		FrameLayout.LayoutParams layoutParameters = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			// Only one custom view is allowed. A second request is refused at once by reporting it
			// hidden.
			if(mCustomView != null) {
				callback.onCustomViewHidden();
		    } else {
    			mContentView = (RelativeLayout) findViewById(R.id.activity_main);
		        mContentView.setVisibility(View.GONE);
		        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		        mCustomViewContainer = new FrameLayout(MainActivity.this);
		        mCustomViewContainer.setLayoutParams(layoutParameters);
		        mCustomViewContainer.setBackgroundResource(android.R.color.black);
		        view.setLayoutParams(layoutParameters); 
		        mCustomViewContainer.addView(view);
		        // The supplied view may be a FrameLayout wrapping the video, so its focused child
		        // is checked for a VideoView that gets the completion and error hooks.
		        View video = (view instanceof FrameLayout) ? ((FrameLayout) view).getFocusedChild() : view;
		        if(video instanceof VideoView) {
		        	((VideoView) video).setOnCompletionListener(this);
		        	((VideoView) video).setOnErrorListener(this);
		        }
		        mCustomView = view;
		        mCustomViewCallback = callback;
		        mCustomViewContainer.setVisibility(View.VISIBLE);
		        // Replaces the whole layout. onHideCustomView restores mContentView, which is why
		        // it is saved here.
		        setContentView(mCustomViewContainer);
		    }
		}
		
		@Override
		public void onHideCustomView() {
			// Does nothing when no custom view is showing, so calls from back, the menu or media
			// events are harmless.
			if(mCustomView != null) {
				MainActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				mCustomView.setVisibility(View.GONE);
				mCustomViewContainer.removeView(mCustomView);
    			mCustomView = null;
    			mCustomViewContainer.setVisibility(View.GONE);
    			// Tells the WebView the fullscreen view is gone before the normal layout is
    			// restored.
    			mCustomViewCallback.onCustomViewHidden();
    			mContentView.setVisibility(View.VISIBLE);
    			setContentView(mContentView);
			}
		}
		
		public void onCompletion(MediaPlayer mp) {
			mp.stop();
			onHideCustomView();
		}
		
		public boolean onError(MediaPlayer mp, int what, int extra) {
			onHideCustomView();
			// Returning true marks the error as handled, so MediaPlayer does not also call
			// onCompletion.
			return true;
		}
	}

}
