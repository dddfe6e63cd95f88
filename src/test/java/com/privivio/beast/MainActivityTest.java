/*
 * Exercises MainActivity under Robolectric by seeding its preferences, building it through setup,
 * then calling its WebView clients, menu, dialogs and broadcast receivers directly and reading the
 * results from shadows. Two shadows fill gaps: PostingWebView records postUrl, and
 * TypedDownloadManager gives every download a PDF type. The helpers reach the activity's WebView
 * through its shadow, so start must run before any of them. Each start builds a fresh activity,
 * and preferences are written before setup because what the activity does on starting depends on
 * them.
 */
package com.privivio.beast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.VideoView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MainActivityTest.PostingWebView.class, MainActivityTest.TypedDownloadManager.class})
public class MainActivityTest {

	// Every expected URL is built on this host, and the export test treats it as the one host from
	// which exports are queued.
	private static final String HOST = "https://www.example.com";

	/** Records postUrl, which Robolectric's WebView does not. */
	@Implements(WebView.class)
	public static class PostingWebView extends ShadowWebView {
		/**
		 * Both stay null until the activity posts, so the tests take a null postedUrl to mean no
		 * login was sent.
		 */
		String postedUrl;
		byte[] postedData;

		/**
		 * Replaces postUrl outright, so a post loads nothing and getLastLoadedUrl stays null
		 * afterwards, as the login test asserts.
		 */
		@Implementation
		protected void postUrl(String url, byte[] data) {
			postedUrl = url;
			postedData = data;
		}
	}

	/** Answers the downloaded file's type, as the server's Content-Type does on a device. */
	@Implements(DownloadManager.class)
	public static class TypedDownloadManager extends ShadowDownloadManager {
		@Implementation
		protected String getMimeTypeForDownloadedFile(long id) {
			// A fixed answer means every download resolves to application/pdf whatever its URL,
			// which is the type the viewer filter in the completion test matches.
			return "application/pdf";
		}
	}

	/** Android's media provider, which scans the camera's output file when the chooser starts. */
	public static class MediaProvider extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle result = new Bundle();
			// Any call on this provider answers with this one content URI under EXTRA_STREAM; the
			// upload test registers the provider under the authority media.
			result.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
			return result;
		}
		/**
		 * The remaining provider methods return empty answers, so the provider can be created
		 * without a backing store.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	// Kept so the state test can save instance state from the running activity and rebuild a new
	// one from it.
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private WebView webView;

	// commit writes synchronously, so the values are in place before setup creates the activity;
	// calling start twice in one test replaces activity and webView with a new instance and a new
	// shadow.
	private void start(String username, String password, boolean settingsShown) {
		prefs().edit().putString("username", username).putString("password", password).putBoolean("settingsShown", settingsShown).commit();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		webView = (WebView) activity.findViewById(R.id.webView1);
	}

	// Empty credentials with settingsShown true mean no login post and no automatic settings
	// dialog, so the plain start page loads.
	private void start() {
		start("", "", true);
	}

	// Shadow.extract returns the shadow attached to this WebView, which the Config makes a
	// PostingWebView; the cast fails if that shadow list changes.
	private PostingWebView web() {
		return (PostingWebView) Shadow.extract(webView);
	}

	private WebViewClient client() {
		return web().getWebViewClient();
	}

	private WebChromeClient chrome() {
		return web().getWebChromeClient();
	}

	// loadUrl only records the URL in the shadow, which is where the activity reads the current
	// page from; onPageFinished has to be called by hand because no page actually loads.
	private void finishPage(String url) {
		webView.loadUrl(url);
		client().onPageFinished(webView, url);
	}

	// Builds a menu the way the framework does, create and then prepare, so item visibility
	// reflects the page and display state at the moment of the call.
	private Menu preparedMenu() {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	// findItem returns null for an id the menu does not hold, which makes this throw instead of
	// returning false.
	private boolean shows(Menu menu, int id) {
		return menu.findItem(id).isVisible();
	}

	// Must name the same file and mode as the activity; username, password and settingsShown are
	// the keys the tests seed and read.
	private SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("WMPrefs", Context.MODE_PRIVATE);
	}

	private DownloadManager downloads() {
		return (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
	}

	// The tests take request ids to be queue positions counted from zero.
	private ShadowDownloadManager.ShadowRequest request(long id) {
		return shadowOf(shadowOf(downloads()).getRequest(id));
	}

	// Dialog clicks and broadcasts take effect only after the main looper runs what they posted.
	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startLoadsTheMobileStartPageBehindTheSplashUntilThePageFinishes() {
		start();
		// A normal-size screen asks for mobileDisplay=true; the large-screen test gets false for
		// the same URL.
		assertEquals(HOST + "/admin/ctrl?mobileApp=true&mobileDisplay=true", web().getLastLoadedUrl());
		assertTrue(webView.getSettings().getUserAgentString().endsWith("; Workplace App/1.3.0"));
		View splash = activity.findViewById(R.id.splash1);
		assertEquals(View.VISIBLE, splash.getVisibility());
		assertEquals(View.INVISIBLE, webView.getVisibility());

		finishPage(HOST + "/admin/ctrl?page=home/homePage");
		// The splash is removed after a delay that two seconds of fake clock covers; without
		// advancing the clock it would still be visible.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.GONE, splash.getVisibility());
		assertEquals(View.VISIBLE, webView.getVisibility());
	}

	@Test
	@Config(qualifiers = "large")
	public void startOnALargeScreenAsksForTheDesktopDisplay() {
		start();
		assertEquals(HOST + "/admin/ctrl?mobileApp=true&mobileDisplay=false", web().getLastLoadedUrl());
		Menu menu = preparedMenu();
		assertTrue(shows(menu, R.id.menuMobile));
		assertFalse(shows(menu, R.id.menuDesktop));
	}

	@Test
	public void startLogsInWithTheSavedCredentialsOnlyWhenBothAreSaved() {
		start("ann@example.com", "p&ss word", true);
		// With both credentials saved, the login is posted form-encoded, so '@' becomes %40, '&'
		// becomes %26 and the space %20, and nothing is loaded by GET.
		assertEquals(HOST + "/admin/login-next.php?mobileApp=true&appVersion=1.3.0", web().postedUrl);
		assertEquals("username=ann%40example.com&password=p%26ss%20word&submitFrm=1", new String(web().postedData));
		assertNull(web().getLastLoadedUrl());

		// A second start with only a username shows that one empty credential skips the post and
		// loads the start page instead.
		start("ann@example.com", "", true);
		assertNull(web().postedUrl);
		assertEquals(HOST + "/admin/ctrl?mobileApp=true&mobileDisplay=true", web().getLastLoadedUrl());
	}

	@Test
	public void settingsShowOnceAfterTheFirstPageAndLogInWithWhatIsTyped() {
		// settingsShown false makes the dialog open once the first page finishes, prefilled with
		// the saved username.
		start("old", "", false);
		finishPage(HOST + "/admin/login-next.php");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("old", ((EditText) dialog.findViewById(R.id.username)).getText().toString());
		// Before login the positive button reads login; opened from the menu on a logged-in page
		// it reads save.
		assertEquals(activity.getString(R.string.login), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		((EditText) dialog.findViewById(R.id.username)).setText("bob");
		((EditText) dialog.findViewById(R.id.password)).setText("secret");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		assertEquals("bob", prefs().getString("username", null));
		assertEquals("secret", prefs().getString("password", null));
		assertTrue(prefs().getBoolean("settingsShown", false));
		assertEquals(HOST + "/admin/login-next.php?mobileApp=true&appVersion=1.3.0", web().postedUrl);
		assertEquals("username=bob&password=secret&submitFrm=1", new String(web().postedData));

		// A second finished page opens no new dialog, because settingsShown is now true.
		finishPage(HOST + "/admin/login-next.php");
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void settingsFromTheMenuSaveWhenLoggedInAndCancelClearsTheSavedOnes() {
		start("ann", "", true);
		finishPage(HOST + "/admin/ctrl?page=home/homePage");
		// With settingsShown already true, finishing a page opens no dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		shadowOf(activity).clickMenuItem(R.id.menuSettings);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("ann", ((EditText) dialog.findViewById(R.id.username)).getText().toString());
		assertEquals(activity.getString(R.string.save), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		((EditText) dialog.findViewById(R.id.password)).setText("new");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("new", prefs().getString("password", null));
		// Saving from the menu on a logged-in page stores the password without posting a login.
		assertNull(web().postedUrl);

		shadowOf(activity).clickMenuItem(R.id.menuSettings);
		// The negative button clears both credentials; they come back as empty strings, not as the
		// null default, so the keys are overwritten rather than removed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals("", prefs().getString("username", null));
		assertEquals("", prefs().getString("password", null));
	}

	@Test
	public void menuNavigatesHomeOnTheFirstHostThePlatformMovedToReloadsAndLogsOut() {
		start();
		shadowOf(activity).clickMenuItem(R.id.menuReload);
		// Reload is done through a javascript: URL, not by reloading the WebView.
		assertEquals("javascript: window.location.reload(true);", web().getLastLoadedUrl());
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertEquals(HOST + "/admin/ctrl?page=home/homePage", web().getLastLoadedUrl());
		shadowOf(activity).clickMenuItem(R.id.menuLogout);
		assertEquals(HOST + "/admin/index.php?logout=true&mobileDisplay=true", web().getLastLoadedUrl());

		// The page on another domain is not taken as home, the eu host is, and the later www2 page
		// does not replace it, so home uses the first platform host moved to.
		finishPage("https://help.example.org/faq");
		finishPage("https://eu.example.com/admin/ctrl");
		finishPage("https://www2.example.com/admin/ctrl");
		shadowOf(activity).clickMenuItem(R.id.menuHome);
		assertEquals("https://eu.example.com/admin/ctrl?page=home/homePage", web().getLastLoadedUrl());
	}

	@Test
	public void displaySwitchLoadsTheOtherDisplayAndTheMenuThenOffersTheFirst() {
		start();
		// Only the current URL is needed for the switch to build on its host; no page finish is
		// simulated.
		webView.loadUrl(HOST + "/admin/ctrl?page=home/homePage");
		shadowOf(activity).clickMenuItem(R.id.menuDesktop);
		// The switch loads /admin/ctrl with only the display parameter, dropping the page's own
		// query.
		assertEquals(HOST + "/admin/ctrl?mobileDisplay=false", web().getLastLoadedUrl());
		Menu menu = preparedMenu();
		assertFalse(shows(menu, R.id.menuDesktop));
		assertTrue(shows(menu, R.id.menuMobile));

		shadowOf(activity).clickMenuItem(R.id.menuMobile);
		assertEquals(HOST + "/admin/ctrl?mobileDisplay=true", web().getLastLoadedUrl());
	}

	@Test
	public void menuHidesNavigationOnTheLoginPagesAndOffersCloseFullScreenOnlyInFullScreen() {
		start();
		// Both login pages hide every navigation and display item, while settings stays reachable
		// so credentials can be entered.
		for(String page : new String[] {"/admin/login-next.php", "/admin/forgot.php"}) {
			webView.loadUrl(HOST + page);
			Menu menu = preparedMenu();
			for(int id : new int[] {R.id.menuHome, R.id.menuLogout, R.id.menuDesktop, R.id.menuMobile, R.id.menuCloseFullScreen}) {
				assertFalse(page, shows(menu, id));
			}
			assertTrue(shows(menu, R.id.menuSettings));
		}

		webView.loadUrl(HOST + "/admin/ctrl?page=home/homePage");
		Menu menu = preparedMenu();
		assertTrue(shows(menu, R.id.menuHome));
		assertTrue(shows(menu, R.id.menuLogout));
		assertTrue(shows(menu, R.id.menuDesktop));
		assertFalse(shows(menu, R.id.menuMobile));
		assertFalse(shows(menu, R.id.menuCloseFullScreen));
		// Showing a custom view puts the activity into full screen, which is what makes the close
		// item appear.
		chrome().onShowCustomView(new View(activity), () -> {});
		assertTrue(shows(preparedMenu(), R.id.menuCloseFullScreen));
	}

	@Test
	public void aboutShowsTheVersionAndMessage() {
		start();
		shadowOf(activity).clickMenuItem(R.id.menuAbout);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The title joins the about title string and the app version with one space.
		assertEquals(activity.getString(R.string.aboutTitle) + " 1.3.0", shadowOf(dialog).getTitle().toString());
		assertEquals(activity.getString(R.string.aboutMessage), shadowOf(dialog).getMessage().toString());
		assertEquals(activity.getString(R.string.ok), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
	}

	@Test
	public void aFileResourceIsQueuedIntoWmDownloadsWithThePagesCookies() {
		start();
		// The cookie set for the host must reach the request as its only header, named Cookie.
		CookieManager.getInstance().setCookie(HOST, "session=abc");
		client().onLoadResource(webView, HOST + "/files/minutes.docx");
		assertEquals(1, shadowOf(downloads()).getRequestCount());
		ShadowDownloadManager.ShadowRequest request = request(0);
		assertEquals(Uri.parse(HOST + "/files/minutes.docx"), request.getUri());
		// The destination is the public Download folder's wm-downloads subfolder, with the file
		// named by the URL's last path segment.
		assertTrue(request.getDestination().getPath().endsWith("/Download/wm-downloads/minutes.docx"));
		assertEquals("Cookie", request.getRequestHeaders().get(0).first);
		assertEquals("session=abc", request.getRequestHeaders().get(0).second);

		web().getDownloadListener().onDownloadStart(HOST + "/files/plan.pdf", "", "", "application/pdf", 10);
		assertTrue(request(1).getDestination().getPath().endsWith("/wm-downloads/plan.pdf"));
		// When the URL holds no file name, the name comes from the filename in
		// Content-Disposition.
		web().getDownloadListener().onDownloadStart(HOST, "", "attachment; filename=\"agenda.pdf\"", "application/pdf", 10);
		assertTrue(request(2).getDestination().getPath().endsWith("/wm-downloads/agenda.pdf"));
	}

	@Test
	public void platformExportsAreNamedByKindAndQueuedOnlyFromThePreferredHost() {
		start();
		// Each row pairs an export endpoint with the name its download must get; generateExcel.php
		// and export.php both yield stats.xls.
		String[][] exports = {
			{"/admin/generateCSV.php", "stats.csv"}, {"/admin/generateExcel.php", "stats.xls"},
			{"/admin/export.php", "stats.xls"}, {"/admin/generatePDF.php", "stats.pdf"},
			{"/admin/printReport.php", "report.pdf"}};
		for(int i = 0; i < exports.length; i++) {
			client().onLoadResource(webView, HOST + exports[i][0]);
			assertTrue(exports[i][1], request(i).getDestination().getPath().endsWith("/wm-downloads/" + exports[i][1]));
		}
		// A matching path on another host, a non-export page on the host and a static file are all
		// left alone, so the count stays at five.
		client().onLoadResource(webView, "https://other.example.org/admin/generateCSV.php");
		client().onLoadResource(webView, HOST + "/admin/index.php");
		client().onLoadResource(webView, HOST + "/styles/site.css");
		assertEquals(exports.length, shadowOf(downloads()).getRequestCount());
	}

	@Test
	public void aDownloadThatCannotBeQueuedSaysSo() {
		start();
		// DownloadManager.Request accepts only http and https, so the ftp URL ends in a toast and
		// no queued request.
		web().getDownloadListener().onDownloadStart("ftp://www.example.com/files/plan.zip", "", "", "application/zip", 10);
		assertEquals(0, shadowOf(downloads()).getRequestCount());
		assertEquals(activity.getString(R.string.saveFailed), ShadowToast.getTextOfLatestToast());
	}

	// Queues one PDF download through the listener and sets its status in the shadow; the id is
	// taken as the last queue position.
	private long downloadAndFinish(int status) {
		web().getDownloadListener().onDownloadStart(HOST + "/files/plan.pdf", "", "", "application/pdf", 10);
		long id = shadowOf(downloads()).getRequestCount() - 1;
		request(id).setStatus(status);
		return id;
	}

	@Test
	public void aCompletedDownloadOpensInAViewerOrSaysWhyNot() throws Exception {
		start();
		// With no app that can view a PDF, a successful download ends in the unknownFile toast.
		activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
			.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloadAndFinish(DownloadManager.STATUS_SUCCESSFUL)));
		idle();
		assertEquals(activity.getString(R.string.unknownFile), ShadowToast.getTextOfLatestToast());

		ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
		// Registering a viewer with a VIEW, DEFAULT and application/pdf filter lets the activity
		// open the finished download in it.
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("application/pdf");
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, filter);
		long id = downloadAndFinish(DownloadManager.STATUS_SUCCESSFUL);
		activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		idle();
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("application/pdf", opened.getType());
		assertEquals(downloads().getUriForDownloadedFile(id), opened.getData());

		activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
			.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloadAndFinish(DownloadManager.STATUS_FAILED)));
		idle();
		assertEquals(activity.getString(R.string.downloadFailed), ShadowToast.getTextOfLatestToast());

		// A removed download leaves nothing to look up and is reported like a failure; the toasts
		// are reset so an earlier failure toast cannot pass the check.
		id = downloadAndFinish(DownloadManager.STATUS_RUNNING);
		downloads().remove(id);
		ShadowToast.reset();
		activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		idle();
		assertEquals(activity.getString(R.string.downloadFailed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aNotificationClickTellsWhereTheDownloadStands() {
		start();
		// Each row pairs a status with the toast a notification click must give; success still
		// gives unknownFile because this test registers no viewer.
		int[][] cases = {
			{DownloadManager.STATUS_RUNNING, R.string.downloadIncomplete},
			{DownloadManager.STATUS_FAILED, R.string.downloadFailed},
			{DownloadManager.STATUS_SUCCESSFUL, R.string.unknownFile}};
		for(int[] c : cases) {
			activity.sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED)
				.putExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS, new long[] {downloadAndFinish(c[0])}));
			idle();
			assertEquals(activity.getString(c[1]), ShadowToast.getTextOfLatestToast());
		}
		// A click broadcast with no ids extra ends in fileNotFound.
		activity.sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED));
		idle();
		assertEquals(activity.getString(R.string.fileNotFound), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anUploadOffersFilesAndTheCameraAndHandsTheChoiceToThePage() throws Exception {
		Robolectric.buildContentProvider(MediaProvider.class).create("media");
		start();
		AtomicReference<Uri> chosen = new AtomicReference<>();
		ValueCallback<Uri> page = chosen::set;
		// getMethod sees only public methods, and setAccessible is still needed when the declaring
		// client class itself is not public.
		Method openFileChooser = chrome().getClass().getMethod("openFileChooser", ValueCallback.class, String.class, String.class);
		openFileChooser.setAccessible(true);

		// An empty capture argument gives a chooser around GET_CONTENT, with the camera offered as
		// an initial intent.
		openFileChooser.invoke(chrome(), page, "image/*", "");
		ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		Intent files = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, files.getAction());
		Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri picked = Uri.parse("content://downloads/1");
		// A result carrying data hands that URI to the page unchanged.
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
		assertEquals(picked, chosen.get());

		// With capture camera and a result without data, the page gets a file URI for a numbered
		// .jpg under DCIM/wm-photos.
		openFileChooser.invoke(chrome(), page, "image/*", "camera");
		chooser = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
		assertEquals("file", chosen.get().getScheme());
		assertTrue(chosen.get().getPath().matches(".*/DCIM/wm-photos/\\d+\\.jpg"));
	}

	@Test
	public void aFailedLoadShowsTheErrorPageWithATryAgainLink() {
		start();
		// The failing URL holds '&', which the error page must escape as &amp; inside the
		// try-again link.
		client().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "lookup", HOST + "/admin/ctrl?a=1&b=2");
		String page = web().getLastLoadData().data;
		assertTrue(page.contains("<title>" + activity.getString(R.string.errorPageTitle) + "</title>"));
		assertTrue(page.contains("<h1>" + activity.getString(R.string.errorPageHeading) + "</h1>"));
		assertTrue(page.contains(activity.getString(R.string.errorPageText)));
		assertTrue(page.contains("<a href=\"" + HOST + "/admin/ctrl?a=1&amp;b=2\">" + activity.getString(R.string.tryAgain) + "</a>"));
	}

	@Test
	public void fullScreenVideoLeavesByBackOrCloseFullScreen() {
		start();
		View page = activity.findViewById(R.id.activity_main);
		// A one-element array, because the lambda can capture only effectively final locals.
		int[] hidden = {0};
		WebChromeClient.CustomViewCallback callback = () -> hidden[0]++;
		View video = new View(activity);
		chrome().onShowCustomView(video, callback);
		assertTrue(shadowOf(activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_FULLSCREEN));
		assertEquals(View.GONE, page.getVisibility());
		assertTrue(video.isShown());
		// A second custom view while one is shown makes the activity call the callback once,
		// hiding the first.
		chrome().onShowCustomView(new View(activity), callback);
		assertEquals(1, hidden[0]);

		// Back leaves full screen, clears the fullscreen flag and brings the page back instead of
		// finishing the activity.
		activity.onBackPressed();
		assertEquals(2, hidden[0]);
		assertEquals(View.VISIBLE, page.getVisibility());
		assertFalse(activity.isFinishing());
		assertFalse(shadowOf(activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_FULLSCREEN));

		chrome().onShowCustomView(new View(activity), callback);
		shadowOf(activity).clickMenuItem(R.id.menuCloseFullScreen);
		assertEquals(3, hidden[0]);
		assertEquals(View.VISIBLE, page.getVisibility());
	}

	@Test
	public void theEndOrAnErrorOfAFullScreenVideoBringsThePageBack() {
		start();
		View page = activity.findViewById(R.id.activity_main);
		VideoView video = new VideoView(activity);
		chrome().onShowCustomView(video, () -> {});
		MediaPlayer player = new MediaPlayer();
		shadowOf(player).setState(ShadowMediaPlayer.State.PLAYBACK_COMPLETED);
		// The completion listener was set on the VideoView by the activity; calling it restores
		// the page and the action bar.
		shadowOf(video).getOnCompletionListener().onCompletion(player);
		assertEquals(View.VISIBLE, page.getVisibility());
		assertTrue(activity.getActionBar().isShowing());

		// The VideoView is nested in a holder and holds focus, and the activity still attaches an
		// error listener to it.
		FrameLayout holder = new FrameLayout(activity);
		VideoView held = new VideoView(activity);
		held.setFocusableInTouchMode(true);
		holder.addView(held);
		held.requestFocus();
		chrome().onShowCustomView(holder, () -> {});
		assertEquals(View.GONE, page.getVisibility());
		// onError returning true marks the error as handled, and the page comes back.
		assertTrue(shadowOf(held).getOnErrorListener().onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
		assertEquals(View.VISIBLE, page.getVisibility());
	}

	@Test
	public void trainingPagesTurnLandscapeWithoutTheActionBarAndOtherPagesUndoIt() {
		start();
		// A SCORM page turns the screen landscape and hides the action bar as soon as it starts.
		client().onPageStarted(webView, HOST + "/admin/ctrl?page=takeScorm&id=3", null);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		assertFalse(activity.getActionBar().isShowing());

		// With auto-rotate on, a training page uses sensor landscape instead of fixed landscape.
		Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
		client().onPageFinished(webView, HOST + "/admin/ctrl?page=viewHtmlTraining");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());

		client().onPageStarted(webView, HOST + "/admin/ctrl?page=home/homePage", null);
		// The orientation and action bar are checked only after the looper has run.
		idle();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
		assertTrue(activity.getActionBar().isShowing());
	}

	@Test
	public void backGoesBackInTheHistoryElseLeaves() {
		start();
		// The shadow decides canGoBack, so back either steps through history or finishes the
		// activity.
		web().setCanGoBack(true);
		activity.onBackPressed();
		assertEquals(1, web().getGoBackInvocations());
		assertFalse(activity.isFinishing());

		web().setCanGoBack(false);
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pageLifeShowsProgressSkipsBlankResendsFormsAndKeepsTheWebViewState() {
		start();
		ProgressBar progress = (ProgressBar) activity.getWindow().getDecorView()
			.findViewById(activity.getResources().getIdentifier("progress_horizontal", "id", "android"));
		chrome().onProgressChanged(webView, 50);
		// A page progress of 50 reads as 5000 because the window progress bar runs from 0 to
		// 10000, that is percent times 100.
		assertEquals(5000, progress.getProgress());
		assertEquals(View.VISIBLE, progress.getVisibility());
		chrome().onProgressChanged(webView, 100);
		assertEquals(View.GONE, progress.getVisibility());

		// about:blank is swallowed by returning true; other URLs return false so the WebView loads
		// them itself.
		assertTrue(client().shouldOverrideUrlLoading(webView, "about:blank"));
		assertFalse(client().shouldOverrideUrlLoading(webView, HOST + "/admin/ctrl"));

		boolean[] resent = {false};
		Handler handler = new Handler(Looper.getMainLooper(), message -> resent[0] = message.what == 2);
		// The resend message has what 2, so the handler sees resend and not dontResend.
		client().onFormResubmission(webView, handler.obtainMessage(1), handler.obtainMessage(2));
		idle();
		assertTrue(resent[0]);

		// The pushed history entry must come back from saved instance state into the WebView of
		// the rebuilt activity.
		web().pushEntryToHistory(HOST + "/admin/ctrl?page=tasks");
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		controller = Robolectric.buildActivity(MainActivity.class).setup(state);
		webView = (WebView) controller.get().findViewById(R.id.webView1);
		assertEquals(HOST + "/admin/ctrl?page=tasks", webView.getUrl());
	}
}
