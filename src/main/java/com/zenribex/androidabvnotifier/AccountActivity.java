/*
 * Shows one mail account's mobile web mail inside a WebView and signs in by filling the site's
 * login form with the stored credentials through injected JavaScript. onResume hands the work
 * command, which reads preferences, loads the account from the database and prepares loginHtml, to
 * Async.create together with the after command. The after command sets the title, starts the
 * one-time ad lookup and loads the mobile index page, whose onPageFinished runs injectUserAndPass.
 * Page events turn URLs into state numbers that stateHandler applies to the six menu items, so
 * nothing changes until onCreateOptionsMenu has stored the menu. The copy, paste, select, delete
 * and download actions run through JavaScript, clipboard calls, the storage permission flow and
 * AsyncTasks that call back into this activity.
 */
package com.zenribex.androidabvnotifier;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.text.ClipboardManager;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.zenribex.androidabvnotifier.db.AbvDatabaseCommand;
import com.zenribex.androidabvnotifier.db.AccountDao;
import com.zenribex.androidabvnotifier.db.DatabaseHelper;
import com.zenribex.androidabvnotifier.db.FolderDao;
import com.zenribex.androidabvnotifier.model.Account;
import com.zenribex.androidabvnotifier.model.CustomAd;
import com.zenribex.androidabvnotifier.model.CustomAd.ShowType;
import com.zenribex.androidabvnotifier.model.Folder;
import com.zenribex.library.activity.BaseSherlockActivity;
import com.zenribex.library.async.Async;
import com.zenribex.library.async.Command;
import com.zenribex.library.util.AlertDialogFactory;
import com.zenribex.library.util.Shared;
import com.zenribex.library.util.SharedPrefCommand;
import com.zenribex.library.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONTokener;

/**
 * The fields below are shared by lifecycle callbacks, the WebView clients, stateHandler and
 * several background tasks, so most of them are written in one callback and read in another.
 */
@SuppressLint("SetJavaScriptEnabled")
public class AccountActivity extends BaseSherlockActivity {

	/**
	 * Request code that links the requestPermissions call in downloadFile to its branch in
	 * onRequestPermissionsResult; results with any other code are passed to super.
	 */
	private static final int RC_HANDLE_STORAGE_PERM = 123;
	private ProgressBar progress;
	private TextView progressText;
	/**
	 * Null until the work command loads it; injectUserAndPass, the login HTML and back navigation
	 * read it afterwards.
	 */
	private Account account;
	/**
	 * Built lazily by work() and then reused, so every resume hands the same Command instance to
	 * Async.create.
	 */
	private Command work;
	/**
	 * Cached in the same way by after(), which is the command handed to Async.create alongside
	 * work.
	 */
	private Command after;
	/**
	 * Taken from the "accountId" extra; when it is nonzero its query runs after the
	 * accountIdFromSync query and overwrites that result.
	 */
	private long accountId;
	private String accountIdFromSync;
	private String loginHtml;
	/**
	 * Read from preferences with a default of true; when true, after() reloads the index page, and
	 * so signs in again, even when the mail page is already open.
	 */
	private boolean pullToRefreshPage;
	private AlertDialog dialog;
	/**
	 * Set once a page whose URL contains "MMail" finishes loading; removeAd needs both this flag
	 * and customAdActive.
	 */
	private boolean mailLoaded;
	/**
	 * Stored by onCreateOptionsMenu; while it is null, activateSelectAll, activateCopy and
	 * activatePaste post nothing.
	 */
	private Menu menu;
	/**
	 * Bound to the main looper, so menu changes run on the UI thread even when the activate
	 * methods are called from shouldInterceptRequest, which WebView calls on a background thread.
	 */
	private Handler stateHandler = new Handler(Looper.getMainLooper()) {
		// Lets the first message hide all six items once before any state is applied.
		boolean isInitial = false;
		@Override
		public void handleMessage(Message msg) {
			if(!isInitial){
				isInitial = true;
				// Assumes the inflated menu has at least six items; indices 0 to 5 are addressed
				// directly throughout.
				for (int i = 0; i < 6; i++) {
					menu.getItem(i).setVisible(false);}
			}
			int newState = msg.getData().getInt(ACTIVATE);
			// Only the values 1, 2 and 3 pass this check, and each one is applied as its value
			// plus 10 first and then as itself; 11, 21 and 31 arrive as messages but change
			// nothing here. Example: 1 applies 11, which hides items 3 to 5, and then 1, which
			// shows 3 to 5 and hides 0 to 2, after which state keeps 1.
			if (newState < 10) {
				state = newState+10;
				switchState();
				state = newState;
				switchState();
			}
		}
		private void switchState(){
			// Cleared on every switch so that only state 3 leaves isCompose true; onResume reads
			// it to skip the reload.
			isCompose = false;

				// State 1 shows items 3 to 5 and hides 0 to 2; state 2 shows 0 and 1 and hides the
				// rest; state 3 shows only item 2; 11, 21 and 31 each hide just the items their
				// base state shows.
				switch (state) {
				case 1:
					menu.getItem(3).setVisible(true);
					menu.getItem(4).setVisible(true);
					menu.getItem(5).setVisible(true);

					menu.getItem(0).setVisible(false);
					menu.getItem(1).setVisible(false);
					menu.getItem(2).setVisible(false);
					break;
				case 2:
					menu.getItem(0).setVisible(true);
					menu.getItem(1).setVisible(true);

					menu.getItem(2).setVisible(false);
					menu.getItem(3).setVisible(false);
					menu.getItem(4).setVisible(false);
					menu.getItem(5).setVisible(false);
					break;
				case 3:

					menu.getItem(0).setVisible(false);
					menu.getItem(1).setVisible(false);
					menu.getItem(2).setVisible(true);
					isCompose = true;
					menu.getItem(3).setVisible(false);
					menu.getItem(4).setVisible(false);
					menu.getItem(5).setVisible(false);
					break;
				case 11:

					menu.getItem(3).setVisible(false);
					menu.getItem(4).setVisible(false);
					menu.getItem(5).setVisible(false);
					break;
				case 21:
					menu.getItem(0).setVisible(false);
					menu.getItem(1).setVisible(false);
					break;
				case 31:
					menu.getItem(2).setVisible(false);
					break;
				default:
					break;
				}
			}
		};

	/**
	 * Bundle key that carries the state number in every message sent to stateHandler.
	 */
	private static final String ACTIVATE = "activate";
	/**
	 * The last state applied by stateHandler (1, 2 or 3, or 0 before any); activateCopy reads it
	 * to keep state 2 while the folders page is shown.
	 */
	private int state;
	@Override
	public String logName() {
		return AccountActivity.class.getName();
	}
	private WebView webView;
	/**
	 * True on the compose page; onResume then skips Async.create, so the index page is not
	 * reloaded over the compose page.
	 */
	boolean isCompose = false;
	private ActionBar mActionBar;
	/**
	 * Makes onResume hide the menu items only the first time it runs with a menu; the flag is set
	 * on that first pass whether or not the menu existed yet.
	 */
	private boolean isInitializedOnce = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_activity);
		Log.e("AAAA", "onCreate");
		progress = (ProgressBar)findViewById(R.id.progress);
		progressText = (TextView)findViewById(R.id.progress_text);
		webView = (WebView) findViewById(R.id.abv_webview);
		
		webView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				// Takes the text after the first "=" of the content disposition. Example:
				// 'attachment; filename="a.pdf"' gives '"a.pdf"', whose quotes doDownloadFile
				// strips. With no "=", indexOf is -1 and the substring is the whole header, so the
				// next line falls back to URLUtil.guessFileName, as it does when nothing follows
				// the "=".
				String fileName = contentDisposition.substring(contentDisposition.indexOf("=")+1);
				downloadFile(fileName.length() == 0 || contentDisposition.indexOf("=") == -1 ? URLUtil.guessFileName(url, contentDisposition, mimetype) : fileName, url);
			}
		});
		// Stops the WebView from offering to store form passwords; the password is entered by
		// injected script instead.
		webView.getSettings().setSavePassword(false);
		// The openFileChooser overloads carry no @Override because older WebView versions find
		// them by signature; every chooser path here skips KITKAT, so on that version no chooser
		// opens.
		webView.setWebChromeClient(new WebChromeClient() {
			// Необходим за получаване на прикачени файлове

		      public void openFileChooser(ValueCallback<Uri> uploadMsg,
		    		  String acceptType) {

		    	  if (Build.VERSION.SDK_INT != Build.VERSION_CODES.KITKAT) {
		    		  // The callback is kept until onActivityResult answers it with the picked Uri
		    		  // and then clears it.
		    		  mUploadMessage = uploadMsg;
		    		  Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		    		  i.addCategory(Intent.CATEGORY_OPENABLE);
		    		  startActivityForResult(
		    		  Intent.createChooser(i, getString(R.string.fileselect)),
		    		  FILECHOOSER_RESULTCODE);
		    		  }

		    		  }

		    		  public void openFileChooser(ValueCallback<Uri> uploadMsg) {

		    		  if (Build.VERSION.SDK_INT != Build.VERSION_CODES.KITKAT) {
		    		  // The shorter and longer overloads both delegate to the two-argument version
		    		  // with an empty accept type, so any requested type is ignored.
		    		  openFileChooser(uploadMsg, "");
		    		  }

		    		  }

		    		  public void openFileChooser(ValueCallback<Uri> uploadMsg,
		    		  String acceptType, String capture) {

		    		  if (Build.VERSION.SDK_INT != Build.VERSION_CODES.KITKAT) {

		    		  openFileChooser(uploadMsg, "");

		    		  }

		    		  }

		    		 //Lollipop

		    		 @Override
		    		 public boolean onShowFileChooser(WebView webView,
		    		 ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

		    		 if (Build.VERSION.SDK_INT != Build.VERSION_CODES.KITKAT){

		    		  // Same flow as the older overloads, but the callback takes an array;
		    		  // onActivityResult wraps the single result as a one-element array.
		    		  mUploadMessageLolly = filePathCallback;
		    		  Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		    		  i.addCategory(Intent.CATEGORY_OPENABLE);
		    		  startActivityForResult(Intent.createChooser(i,
		    		  getString(R.string.fileselect)), FILECHOOSER_RESULTCODE); 
		    		  }
		    		  // Returning true tells WebView that the callback will be answered;
		    		  // onActivityResult answers it or drops it.
		    		  return true;

		    		  }
		});
		// Follows page loads to drive the menu state, the progress text and the automatic login,
		// and sends links outside the mail site out of the WebView.
		webView.setWebViewClient(new WebViewClient(){
			// Необходим за получаване на прикачени файлове

		      public void openFileChooser(ValueCallback<Uri> uploadMsg) {

		    	  if (Build.VERSION.SDK_INT != Build.VERSION_CODES.KITKAT) {
		    		 
		    		  mUploadMessage = uploadMsg;
		    		  Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		    		  i.addCategory(Intent.CATEGORY_OPENABLE);
		    		  startActivityForResult(
		    		  Intent.createChooser(i, "File Chooser"),
		    		  FILECHOOSER_RESULTCODE);
		    		  }

		    		  }
		    		  public void openFileChooser(ValueCallback<Uri> uploadMsg,
		    		  String acceptType) {

		    		  if (Build.VERSION.SDK_INT != Build.VERSION_CODES.KITKAT) {
		    		  
		    		  mUploadMessage = uploadMsg;
		    		  Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		    		  i.addCategory(Intent.CATEGORY_OPENABLE);
		    		  startActivityForResult(
		    		  Intent.createChooser(i, getString(R.string.fileselect)),
		    		  FILECHOOSER_RESULTCODE);
		    		  }

		    		  }

		    		  public void openFileChooser(ValueCallback<Uri> uploadMsg,
		    		  String acceptType, String capture) {

		    		  if (Build.VERSION.SDK_INT != Build.VERSION_CODES.KITKAT) {

		    		  openFileChooser(uploadMsg, "");

		    		  }

		    		  }

		    		 //Lollipop

		    		 public boolean onShowFileChooser(WebView webView,
		    		 ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {

		    		 if (Build.VERSION.SDK_INT != Build.VERSION_CODES.KITKAT){

		    		  mUploadMessageLolly = filePathCallback;
		    		  Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		    		  i.addCategory(Intent.CATEGORY_OPENABLE);
		    		  startActivityForResult(Intent.createChooser(i,
		    		  getString(R.string.fileselect)), FILECHOOSER_RESULTCODE); 
		    		  }
		    		  return true;

		    		  }
		      @SuppressWarnings("deprecation")
			@SuppressLint("NewApi") @Override
		        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

					// Every resource request passes its URL to the three activate methods, which
					// only post messages; returning the super result lets WebView load the
					// resource normally.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
						activateSelectAll(url);   
						activateCopy(url);
						activatePaste(url);
						return super.shouldInterceptRequest(view, url);
			    	  
			      }
					return null;
		      }
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Only URLs containing ".abv.bg" stay in this WebView; lastUrl keeps the latest
				// such URL.
				if(url != null && url.contains(".abv.bg")){
					activateCopy(url);
					activatePaste(url);
					activateSelectAll(url);
					lastUrl = url;
					
					if (url.startsWith("https://m.abv.bg/MMail.html")) {
						progressText.setText(getString(R.string.loading_mail).replace("{0}", getString(R.string.opening_inbox)));
					}else{
						if (url.startsWith("https://passport.abv.bg/app/profiles/servicelogin")) {
							progressText.setText(getString(R.string.loading_mail).replace("{0}", getString(R.string.logging_in)));
							
						}else{
							if (url.startsWith("https://m.abv.bg/")) {
								progressText.setText(getString(R.string.loading_mail).replace("{0}", getString(R.string.opening_mobile_version)));
							}
						}
					}
				}else{
					// links outside abv.bg open in the browser, not here
					view.stopLoading();
					try{
						Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW);
						// The new-task flag is needed because the link opens outside this
						// activity; with no app to handle it, the ActivityNotFoundException is
						// only logged.
						myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_FROM_BACKGROUND);
	
						myIntent.putExtra("com.android.browser.application_id", "com.android.browser");
						myIntent.setData(Uri.parse(url));
					startActivity(myIntent);
					}catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
					
				}
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				System.out.println(url);
				activateCopy(url);
				activatePaste(url);
				activateSelectAll(url);
				// The first finished mail page hides the progress views and sets mailLoaded, so
				// removeAd can run if the ad lookup has already asked for it.
				if (isIn(url)) {
					
					progress.setVisibility(View.GONE);
					progressText.setVisibility(View.GONE);
					mailLoaded = true;
					removeAd();
					
				}
				
				// Only this exact URL, which after() loads, triggers the login script; other pages
				// of the site never receive the credentials.
				if (url.equals("https://m.abv.bg/index.html")) {
					injectUserAndPass();
				}
				super.onPageFinished(view, url);
			}
			// Any URL containing "MMail" counts as the mail page, including its fragment variants.
			private boolean isIn(String url){

				return url != null && (url.contains("MMail"));
			}
		});
		mActionBar = getSupportActionBar();
		// The home button reaches onMenuItemSelected as android.R.id.home and is routed to
		// onBackPressed.
		mActionBar.setDisplayHomeAsUpEnabled(true);
		// Built here so that onPause, onResume and onDestroy can always call it; doAdAdd attaches
		// it to the layout only when the ad lookup chooses type G.
		adView = new AdView(this);
        adView.setAdUnitId(getResources().getString(R.string.pub_key));
        adView.setAdSize(AdSize.BANNER);
	}

	/**
	 * Installs HttpResponseCache by reflection with 10 MiB under the cache directory's "http"
	 * folder; any failure, including a missing class, is swallowed and no cache is used.
	 */
	private void enableHttpResponseCache() {
	    long httpCacheSize = 10 * 1024 * 1024; // 10 MiB
	    try {
	        File httpCacheDir = new File(getCacheDir(), "http");
	        Class.forName("android.net.http.HttpResponseCache")
		        .getMethod("install", File.class, long.class)
		        .invoke(null, httpCacheDir, httpCacheSize);
	    } catch (Exception httpResponseCacheNotAvailable) {
	    }
	}

	
	protected void injectUserAndPass() {
		// Backslashes are escaped before quotes so that each value stays one single-quoted
		// JavaScript literal; doing quotes first would double the backslash added to each quote.
		// Example: O'Ne\x becomes O\'Ne\\x. The script fills the first username and password
		// fields and clicks the first submit button, logging to the console when a field is
		// missing. The account must already be loaded.
		String string = "javascript:(function(){"
				+ " try{"
				+ " "
				+ " var checks = document.querySelectorAll(\"[name='username']\");"
				+ " if(checks.length > 0){" 
				+ "checks[0].value='"+account.getEmail().replace("\\", "\\\\").replace("'", "\\'")+"'; "
				+ "} else {console.log('nouser');} "
				
				+ "checks = document.querySelectorAll(\"[name='password']\");"
				+ " if(checks.length > 0){ checks[0].type='password';" 
				+ " checks[0].value='"+account.getPasswordDecode().replace("\\", "\\\\").replace("'", "\\'")+"'; "
				+ "} else {console.log('nopass');} "
				
				+ "checks = document.querySelectorAll(\"[type='submit']\");" 
				+ " if(checks.length > 0){checks[0].click(); "
				+ "} else {console.log('nosubmit');} "
				+ "}catch(e){} })();";
		webView.loadUrl(string);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {

		switch (requestCode) {
		case RC_HANDLE_STORAGE_PERM:
			// The permission is checked again rather than read from grantResults; on success the
			// download saved in downloadFileName and downloadUrl continues.
			int rc = PermissionChecker.checkCallingOrSelfPermission(AccountActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if(rc != PackageManager.PERMISSION_GRANTED){
				alert(getString(R.string.no_permission_external_storage_functionality), new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}});
			}else{
				doDownloadFile(downloadFileName, downloadUrl);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	/**
	 * Holds the download that is waiting for the permission answer; a second download before that
	 * answer replaces the first.
	 */
	String downloadFileName;
	String downloadUrl;
	/**
	 * Downloads at once when write permission is held; otherwise stores the request and asks, and
	 * onRequestPermissionsResult resumes it.
	 */
	protected void downloadFile(final String fileName, final String url) {
		int rc = PermissionChecker.checkCallingOrSelfPermission(AccountActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if(rc == PackageManager.PERMISSION_GRANTED){
			//Permission granted
		doDownloadFile(fileName, url);
		}else{
			downloadFileName = fileName;
			downloadUrl = url;
			ActivityCompat.requestPermissions(this, new String[] {
					Manifest.permission.WRITE_EXTERNAL_STORAGE }, RC_HANDLE_STORAGE_PERM);
		}
	}
	/**
	 * onPreExecute cancels the task when storage cannot be written, so neither the background copy
	 * nor onPostExecute runs. doInBackground copies the URL into the public Downloads folder and
	 * reads the open preferences, and onPostExecute asks, opens or reports the failure. A null url
	 * starts no task.
	 */
	protected void doDownloadFile(final String fileName, final String url) {
		if(url != null){
			new AsyncTask<Void, Void, Void>() {
				String fileFullPath;
				boolean askOpen = true;
				boolean doOpen = true;
				boolean isSuccessfull = false;
				@Override
				protected Void doInBackground(Void... params) {
		            FileOutputStream output = null;
		            InputStream inputStream = null;
					try{
					HttpURLConnection connection = (HttpURLConnection)(new URL(url).openConnection());
					// The WebView's cookies for this URL go with the request, so the download uses
					// the same signed-in session as the page.
					String cookie = CookieManager.getInstance().getCookie(url);
					connection.addRequestProperty("cookie", cookie);
						
					try {
					try {
						inputStream = connection.getInputStream();

						File path = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
						path.mkdirs();
						// Quotes are removed from the name. Example: '"a.pdf"' is saved as a.pdf.
						File file = new File(path, fileName.replace("\"", ""));
						fileFullPath = file.getAbsolutePath();
						output = new FileOutputStream(file);

						byte[] buffer = new byte[1024];
						int bytesRead = 0;
						// read returns -1 at the end of the stream, which ends the loop; a
						// 1024-byte buffer never yields 0 here.
						while ((bytesRead = inputStream.read(buffer)) > 0) {
						    output.write(buffer, 0, bytesRead);
						}
						// Set only after the whole body is written; any exception leaves it false,
						// and onPostExecute then shows the failure dialog.
						isSuccessfull = true;
						
						Shared.doWithShared(AccountActivity.this, new SharedPrefCommand(){

							@Override
							public void execute(SharedPreferences sharedPreferences) {
								// Both preferences default to true, so until saveDoOpen stores a
								// choice, every finished download asks before opening.
								boolean ask = sharedPreferences.getBoolean("askOpenDownloadedFile", true);
								askOpen = ask;
								boolean open = sharedPreferences.getBoolean("doOpenDownloadedFile", true);
								doOpen = open;
							}});
						
					} finally {
						// The streams are closed and the connection released on every path; an
						// IOException from close is logged by the catch below.
						if(inputStream != null){
					    inputStream.close();
						}
					    if(output != null){
					    output.close();
						}
					    if(connection != null){
						    connection.disconnect();
					    }
					}
					} catch (IOException e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					Log.e("download", e.getMessage(), e);
				}
				return null;
				}
				@Override
				protected void onPreExecute() {
					boolean mExternalStorageWriteable;
					// Only MEDIA_MOUNTED counts as writable; read-only and every other storage
					// state stop the download before it starts.
					String state = Environment.getExternalStorageState();

					// Determine if storage is mounted and writable
					if ( Environment.MEDIA_MOUNTED.equals(state) ) {
					    mExternalStorageWriteable = true;
					} else if ( Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) ) {
					    mExternalStorageWriteable = false;
					} else {
					    mExternalStorageWriteable = false;
					}
					if(!mExternalStorageWriteable){
						toast(getString(R.string.downloadfailed).replace("{0}", fileName));
						cancel(true);
					}
				}
				@Override
				protected void onPostExecute(Void result) {
					if(isSuccessfull){
						toast(getString(R.string.downloadfinished).replace("{0}", fileFullPath));
						
						// The dialog's checkbox makes the answer permanent through saveDoOpen,
						// after which askOpen reads false and doOpen alone decides.
						if(askOpen){
						    
							View confirmView = getLayoutInflater().inflate(R.layout.confirm_open_view, null);
							final CheckBox remember = (CheckBox) confirmView.findViewById(R.id.checkBox); 
							TextView txtView = (TextView) confirmView.findViewById(R.id.textView);
							txtView.setText(getString(R.string.downloadfinishedask).replace("{0}", fileFullPath));
						    
							DialogInterface.OnClickListener open = new DialogInterface.OnClickListener(){
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										if(remember.isChecked()){
											saveDoOpen(true);
										}
										openFile(fileFullPath);
									}
							};
							DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener(){
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										
										if(remember.isChecked()){
											saveDoOpen(false);
										}
									}
							};
						    AlertDialogFactory.getDialog(AccountActivity.this, confirmView, open, cancel);
						}else{
							if(doOpen){
								openFile( fileFullPath);
							}
						}
					}else{
						try{
						String message = getString(R.string.downloadfailed).replace("{0}", fileName);
						// From Android 6 on, the failure message also carries the permissions
						// hint, since storage permission can be revoked there at runtime.
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
							message += getString(R.string.refresh_permissions);
						}
						AlertDialogFactory.getDialog(AccountActivity.this, message);
						}catch (Exception e) {
							
						}
					}
					
				}}.execute(new Void[]{null});
			
		}
	}
	private void openFile(String fileFullPath) {
		// The MIME type comes from the lowercase extension without its dot. Example:
		// /Download/Report.PDF gives ".pdf", then "pdf", then the type registered for pdf; no
		// extension gives a null type and lets the chooser decide.
		MimeTypeMap myMime = MimeTypeMap.getSingleton();
		Intent newIntent = new Intent(Intent.ACTION_VIEW);
		String ext = fileExt(fileFullPath);
		String mimeType = ext == null ? null : myMime.getMimeTypeFromExtension(ext.substring(1));
		newIntent.setDataAndType(Uri.fromFile(new File(fileFullPath)),mimeType);
		newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
		    startActivity(newIntent);
		} catch (ActivityNotFoundException e) {
			alert(getString(R.string.cannot_open_file).replace("{0}", fileFullPath));
		}
	}
	/**
	 * Drops any query, takes the text from the last dot, cuts it at "%" or "/" and lowercases it.
	 * Example: x.PDF?dl=1 gives ".pdf"; a.b/c gives ".b"; a name with no dot gives null.
	 */
	private String fileExt(String url) {
		if (url.indexOf("?") > -1) {
			url = url.substring(0, url.indexOf("?"));
		}
		if (url.lastIndexOf(".") == -1) {
			return null;
		} else {
			String ext = url.substring(url.lastIndexOf("."));
			if (ext.indexOf("%") > -1) {
				ext = ext.substring(0, ext.indexOf("%"));
			}
			if (ext.indexOf("/") > -1) {
				ext = ext.substring(0, ext.indexOf("/"));
			}
			return ext.toLowerCase();

		}
	}
	/**
	 * Stops further asking and stores the remembered answer; runs through Async.create with no
	 * follow-up command.
	 */
	private void saveDoOpen(final boolean answer) {
		
		Async.create(this, null, new Command(){
			@Override
			public Object execute() {				
				Shared.doWithShared(AccountActivity.this, new SharedPrefCommand(){

					@Override
					public void execute(SharedPreferences sharedPreferences) {
						SharedPreferences.Editor edit = sharedPreferences.edit();
						edit.putBoolean("askOpenDownloadedFile", false);
						edit.putBoolean("doOpenDownloadedFile", answer);
						edit.commit();
					}});
				return null;
			}
		}, null, false);
	}
	protected void activateSelectAll(String url) {
		// The inbox URLs post 1; every other URL posts 11, which stateHandler ignores, so this
		// method never leaves a state on its own.
		if(menu != null){
			if(url.equals("https://m.abv.bg/")||url.equals("https://m.abv.bg/MMail.html#inbox:fid/10")||url.equals("https://m.abv.bg/MMail.html")||url.contains("action_name=Inbox")){
				Message msg = new Message();
				Bundle data = new Bundle();
				data.putInt(ACTIVATE, 1);
				msg.setData(data);
				stateHandler.sendMessage(msg);
			}else{
				Message msg = new Message();
				Bundle data = new Bundle();
				data.putInt(ACTIVATE, 11);
				msg.setData(data);
				stateHandler.sendMessage(msg);
			}
		}
	}
	protected void activateCopy(String url) {
		if(menu != null){
			// The message page posts 2. While state is 2 the folders page posts 2 again and keeps
			// the copy items; every other URL posts 21, which stateHandler ignores.
			if(url.equals("https://m.abv.bg/mmail/message")||url.equals("#msg:mid/")){
				Message msg = new Message();
				Bundle data = new Bundle();
				data.putInt(ACTIVATE, 2);
				msg.setData(data);

				stateHandler.sendMessage(msg);
			}else{
				if(state == 2){
					if(url.equals("https://m.abv.bg/mmail/folders")){
						Message msg = new Message();
						Bundle data = new Bundle();
						data.putInt(ACTIVATE, 2);
						msg.setData(data);

						stateHandler.sendMessage(msg);
					}else{
						Message msg = new Message();
						Bundle data = new Bundle();
						data.putInt(ACTIVATE, 21);
						msg.setData(data);

						stateHandler.sendMessage(msg);
					}
				}else{
					Message msg = new Message();
					Bundle data = new Bundle();
					data.putInt(ACTIVATE, 21);
					msg.setData(data);
	
					stateHandler.sendMessage(msg);
				}
			}
		}}
	protected void activatePaste(String url) {
		if(menu != null){
			// Only the compose URL posts 3, which shows item 2 and sets isCompose; other URLs post
			// 31, which stateHandler ignores.
			if(url.equals("https://m.abv.bg/mmail/compose")){
				Message msg = new Message();
				Bundle data = new Bundle();
				data.putInt(ACTIVATE, 3);
				msg.setData(data);
				stateHandler.sendMessage(msg);
			}else{
				Message msg = new Message();
				Bundle data = new Bundle();
				data.putInt(ACTIVATE, 31);
				msg.setData(data);
				stateHandler.sendMessage(msg);
			}
		}
	}
	/**
	 * Set by onActivityResult so that the onResume right after the chooser skips the reload, the
	 * notification cancel and adView.resume, and then is cleared.
	 */
	private boolean isResume;
	private static final int FILECHOOSER_RESULTCODE = 1;
	/**
	 * Only one chooser can be pending: the older single-Uri callback or the array callback used
	 * from Android 5.
	 */
	private ValueCallback<Uri> mUploadMessage;
	private ValueCallback<Uri[]> mUploadMessageLolly;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		isResume = true;
		// Runs only for the chooser request and only while a callback is pending; a cancelled pick
		// leaves result null, so no value is delivered.
		if (requestCode == FILECHOOSER_RESULTCODE && (mUploadMessage != null || mUploadMessageLolly != null))
        {

            Uri result = null;
            if (data != null && resultCode == RESULT_OK)
            {
            result = data.getData();
            }
        	  if (mUploadMessage != null) {
                  if (result != null) {
                	  mUploadMessage.onReceiveValue(result);
                  }
                  // Both callbacks are cleared after each result, so a later result cannot reach
                  // an old callback.
                  mUploadMessage = null;
              } 
          if (mUploadMessageLolly != null) {
                  if (result != null) {
                          mUploadMessageLolly.onReceiveValue(new Uri[]{result});
                  }
                  mUploadMessageLolly = null;
          }

        }
	}
	String lastUrl;
	
	@Override
	protected void onResume() {
		super.onResume();
		paused = false;
		Log.e("AAAA", "OnResume");
		if(isResume){
			isResume = false;
		}else{
			if(getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getString("accountIdFromSync") != null){
				String accountIdFromSync = getIntent().getExtras().getString("accountIdFromSync");
				if(accountIdFromSync != null){
					NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					// The notification id is the hash of the account id string; with ISSTICKY set
					// to true the notification is kept.
					if(!getIntent().getExtras().getBoolean("ISSTICKY")){
						nm.cancel(accountIdFromSync.hashCode());
					}
				}
			}
			if(webView != null &&webView.getUrl() != null && webView.getUrl().equals("https://m.abv.bg/MMail.html#compose:")){
				isCompose = true;
			}
			if(!isCompose){
				Async.create(this, null, work(), after(), false);
		       }
			// When the menu is not inflated yet on the first resume, this hide is skipped but
			// isInitializedOnce is still set; stateHandler's first message hides the items
			// instead.
			if(menu != null && !isInitializedOnce){
				menu.getItem(0).setVisible(false);
				menu.getItem(1).setVisible(false);
				menu.getItem(2).setVisible(false);
				menu.getItem(3).setVisible(false);
				menu.getItem(4).setVisible(false);
				menu.getItem(5).setVisible(false);
			}
			if(!isInitializedOnce){
				isInitializedOnce = true;
			}
			adView.resume();
		}
		
		
	}
	/**
	 * Set when the ad descriptor asks for removal; removeAd then runs on the next mail page load
	 * as well.
	 */
	private boolean customAdActive;
	/**
	 * Needs both the loaded mail page and the removal flag, so it is called from onPageFinished
	 * and from the ad result, and the later of the two does the work. The script removes
	 * '.abv-banner' elements, loading jQuery first when the page has none and checking every 200
	 * ms after a 1 second wait.
	 */
	private void removeAd() {
		if(mailLoaded && customAdActive){
			String string = "javascript:(function(){ try{ "
					
					+ " if(window.jQuery){ "
					
					+"    \n\t\t\t\t"
					+ " $('.abv-banner').remove(); "
					
					+ " } else  { "
					
					+ " \tvar script = document.createElement('script');\n"
					+ "\t\t\t\t  \tscript.src = 'https://ajax.googleapis.com/ajax/libs/jquery/1.6.3/jquery.min.js';\n"
					+ "\t\t\t\t  \tdocument.getElementsByTagName('head')[0].appendChild(script); \n"
					+ "\t\t\t\t  \t\n"
					+ "\t\t\t\t  \tvar jQueryChecker = function(){  "
					+ " \t\t\t\t\t\t\t\t\t\t\t\t\t if(window.jQuery){  "
					+ " \t\t\t\t\t\t\t\t\t\t\t\t\t\t $('.abv-banner').remove(); "
					+ " \t\t\t\t\t\t\t\t\t\t\t\t\t \t\t\t} else {\n"
					+ "\t  \t\t\t\t\t\t\t\t\t \t\t\t     setTimeout(jQueryChecker, 200);\n"
					+ "\t  \t\t\t\t\t\t\t\t\t \t\t\t     }}; \n"
					+ "\n"
					+ "\n"
					+ "setTimeout(jQueryChecker, 1000); "
					
					
					+ "}} catch(e){console.log(e);} })(); ";
			webView.loadUrl(string);
			}
	}
	/**
	 * Starts true so that an ad result arriving before the first onResume shows nothing.
	 */
	boolean paused = true;
	@Override
	protected void onPause() {
		// Clears paused-sensitive UI: the banner is paused, any dialog dismissed and WebView focus
		// dropped; a failure while clearing focus is ignored.
		super.onPause();
		Log.e("AAAA", "onPause");
		paused = true;
		adView.pause();
		if(dialog != null){
			dialog.dismiss();
		}
		try{
			webView.clearFocus();
		}catch (Exception e) {
			
		}
		if(account != null){
			account.setUndefined(true);
		}
	}
	/**
	 * Guards adAdd so the ad lookup runs once per activity instance, even across many resumes.
	 */
	private boolean adAdd = false;
	@SuppressWarnings("deprecation")
	private Command work(){
		if(work == null){
			work = new Command(){

				@Override
				public Object execute() {
					Shared.doWithShared(getBaseContext(), new SharedPrefCommand(){

						@Override
						public void execute(SharedPreferences sharedPreferences) {
							pullToRefreshPage = sharedPreferences.getBoolean("pullToRefreshPage", true);
							
						}});
					InputStream input = null;
					try {
						DatabaseHelper.doWithDatabase(new AbvDatabaseCommand() {
							
							@Override
							public void execute(AccountDao accountDao, FolderDao folderDao) {
								try {
									accountIdFromSync = AccountActivity.this.getIntent().getExtras().getString("accountIdFromSync");
									accountId = AccountActivity.this.getIntent().getExtras().getLong("accountId");
									if(accountIdFromSync != null){
										account = (Account) accountDao.queryForId(Long.parseLong(accountIdFromSync));
									}
									if(accountId != 0){
										account = (Account) accountDao.queryForId(accountId);
									}
									
								} catch (SQLException e) {
									Log.e(logName(), e.getMessage(), e);
									e.printStackTrace();
								}
								
							}
						});
						if(loginHtml == null){
					    	   // The asset is read into a buffer sized by available(), and the
					    	   // stored email and password, HTML-escaped by Util.htmlEscape, are
					    	   // put straight after the opening value quote of each field.
					    	   input = getAssets().open("abvlogin.html" );
	
					    	   int size = input.available();
	
					    	   byte[] buffer = new byte[size];
	
					    	   input.read(buffer);
	
					    	   input.close();
	
	
					    	   loginHtml = new String(buffer);
					    	   loginHtml = loginHtml.replace("name=\"username\" value=\"", "name=\"username\" value=\""+Util.htmlEscape(account.getEmail())).replace("name=\"password\" value=\"", "name=\"password\" value=\""+Util.htmlEscape(account.getPasswordDecode()));
						}
					}catch (Exception e) {
						e.printStackTrace();
						Log.e(logName(), e.getMessage(), e);
					}finally {
						if(input != null){
							try {
								input.close();
							} catch (IOException e) {
								// Ignore.
							}
						}
					}
					return super.execute();
				}};
		}
		return work;
	}

	private Command after(){
		// Sets the title and logs the folders, then, when online, starts the ad lookup and loads
		// the index page, which signs in again through onPageFinished. Example: with
		// pullToRefreshPage false and the WebView already on ".../MMail.html#inbox", no reload
		// happens.
		if(after == null){
			after = new Command(){

				@Override
				public void executeOnly() {

					if(account != null && account.getBestName() != null){
						setTitle(account.getBestName());}
					
					if(account != null && account.getFolders() != null){
					for (Folder folder : account.getFolders()) {
						debug(folder.toString()+" "+folder.getName()+" "+folder.getMailCount());
					}}
					if(isConnected()){
						adAdd();
						try{
						if(webView.getUrl() == null || !webView.getUrl().startsWith("https://m.abv.bg/MMail.html") || pullToRefreshPage){

							webView.loadUrl("https://m.abv.bg/index.html");
							// JavaScript is turned on here; the login, copy, paste and delete
							// actions all run as javascript: URLs and depend on it.
							webView.getSettings().setJavaScriptEnabled(true);
						}
						}catch (Exception e) {
						}
					}else{
						toast(getString(R.string.no_internet_connection));
					}
				}};
		}
		return after;
	}

	/**
	 * The last descriptor returned by the ad task; it is stored even when the activity is paused.
	 */
	CustomAd customAd;
	private AdView adView;
	/**
	 * Fetches an ad descriptor on the thread-pool executor, trying a second server when the first
	 * attempt gives no usable body, and waits the descriptor's delay before handing the result to
	 * onPostExecute.
	 */
	private void adAdd() {
		if(!adAdd){
			adAdd = true;
			new AsyncTask<Void, Void, CustomAd>() {
	            private BufferedReader input;
	            // Filled by the trust manager during each handshake with the serial number in
	            // decimal, the subject name and the Base64 public key of every certificate; it is
	            // never cleared, so the second check also sees entries from the first attempt.
	            List<String[]> serverCerts = new ArrayList<String[]>();
	            
				@Override
				protected CustomAd doInBackground(Void... params) {
					CustomAd ad = new CustomAd();
					
					// Trust manager that accepts every chain but records the server certificates for the checks below
		            final TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
		                    public java.security.cert.X509Certificate[] getAcceptedIssuers() {
		                            return null;
		                    }
		                    public void checkClientTrusted(X509Certificate[] certs, String authType) {
		                    }
		                    // Records every certificate and never throws, so the comparison after
		                    // the connection decides whether the body is read.
		                    public void checkServerTrusted(X509Certificate[] certs, String authType) {
		                    	if(certs != null){
		                    		for (int i = 0; i < certs.length; i++) {
		                    			serverCerts.add(new String[]{certs[i].getSerialNumber().toString(), certs[i].getSubjectDN().getName(), Base64.encodeToString(certs[i].getPublicKey().getEncoded(), 0)});
									}
		                    	}
		                    }
		            }
		            };
		            
		    		HostnameVerifier hostNameVerifier = new HostnameVerifier() {
		    			
		    			@Override
		    			public boolean verify(String hostname, SSLSession session) {
		    				// Accepts two fixed host names and any host name containing "abv.bg";
		    				// all other names fail verification.
		    				return hostname.equals("author.example")||hostname.equals("ads.author.example")||hostname.contains("abv.bg");
		    			}
		    		};
		            SSLContext sslContext = null;
		            try {
		                // If the context cannot be built, sslContext stays null and the connection
		                // keeps the default socket factory and hostname verifier.
		                SSLContext sc = SSLContext.getInstance("SSL");
		                sc.init(null, trustAllCerts, new SecureRandom());
		                sslContext = sc;
		             } catch (Exception e) {
		             }
						boolean isSuccessfull = false;
						
		            	try{
							// The query carries the device language and the current time in
							// milliseconds, which makes every request URL distinct.
							URL url = new URL("https://ads.author.example/abvchecker.php?l="+
									Locale.getDefault().getLanguage()+"&s="+
				            	System.currentTimeMillis());
				            HttpsURLConnection urlConnection = (HttpsURLConnection)url.openConnection();
				            if(sslContext != null){
				            	urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
				            	urlConnection.setHostnameVerifier(hostNameVerifier);
				            }
				            InputStream is = null;
				            
				            // Only the connect timeout is set, at 3 seconds; reads use the
				            // connection's default.
				            urlConnection.setConnectTimeout(3000);
				            urlConnection.setRequestMethod("GET");
				            is =  urlConnection.getInputStream();
				            

							// The body is read only when a recorded certificate matches the fixed
							// serial number and both fragments; otherwise the descriptor falls
							// back to type G, the banner.
							boolean isCertificateMatch = false;
				            for (String[] certs : serverCerts) {
								if(certs[0].equals("1748302630") && certs[1].contains("1618746f6d6176656c65764070726f6772616d746f6d2e636f6d") && certs[2].contains("3J5oXVrkYPrwd29mSgYzjmkPtB8FPu2vCS8luSkXW2EFTznKNmQNcsp40iDnebtAxXrYsmXOki")){
									isCertificateMatch = true;
									break;
								}
							}
				            
				            if(!isCertificateMatch){
				            	ad.setShowType(ShowType.G);
				            }else{
				            	
				            	input = new BufferedReader(new InputStreamReader(is));
					            StringBuilder sb = new StringBuilder();
				
					            String inputLine;
					            while ((inputLine = input.readLine()) != null)
					            {
					                sb.append(inputLine);
					            }
					            if(sb.length() > 0){
					            	//0-G,W,N or A
					            	//1-[true,false]
					            	//2-[true,false]
					            	//3-Not null for W or A
					            	//4-Not null for W or A
					            	//5-milli's
					            	String[] fields = sb.toString().split(",,,");
					            	if(fields != null){
					            		ad.setShowType(ShowType.valueOf(fields[0]));
					            		if(fields.length > 1){
			
					            			ad.setRemoveAd(fields[1].equals("1"));
					            		}
					            		if(fields.length > 2){
			
					            			ad.setShowCreatedBy(fields[2].equals("1"));
					            		}
					            		
					            		if(fields.length > 3){
			
					            			ad.setContent(fields[3]);
					            		}
					            		
					            		// The image is fetched only for a non-empty fifth field,
					            		// on this background thread.
					            		if(fields.length > 4 && !fields[4].equals("")){
			
					            			ad.setImageUrl(fields[4]);
					            			ad.setBitmap(getBitmapFromURL(fields[4]));
					            		}
					            		
					            		if(fields.length > 5){
			
					            			ad.setDelay(Long.valueOf(fields[5]));
					            		}
					            	}
					            	isSuccessfull = true;
					            }
				            }

						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							try{
							// If no reader was opened, for example after a certificate mismatch or
							// an early failure, close throws and the type is forced to G.
							input.close();
							}catch (Exception e) {
								ad.setShowType(ShowType.G);
							}
						}
		            	// The second server is tried only when the first gave no parsed body; the
		            	// same trust manager, verifier and certificate list are reused.
		            	if(!isSuccessfull){
			            	try {
								
		                         SSLContext sc = SSLContext.getInstance("SSL");
		                         sc.init(null, trustAllCerts, new SecureRandom());
		                         sslContext = sc;
		                 } catch (Exception e) {
		                         
		                 }
			            	try{
								URL url = new URL("https://author.example:8441/abvchecker.jsp?l="+
										Locale.getDefault().getLanguage()+"&s="+
					            	System.currentTimeMillis());
					            HttpsURLConnection urlConnection = (HttpsURLConnection)url.openConnection();
					            if(sslContext != null){
					            	urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
					            	urlConnection.setHostnameVerifier(hostNameVerifier);
					            }
					            InputStream is = null;
					            
					            urlConnection.setConnectTimeout(3000);
					            urlConnection.setRequestMethod("GET");
					            is =  urlConnection.getInputStream();
					            
					            boolean isCertificateMatch = false;
					            for (String[] certs : serverCerts) {
									// This server's check compares only the serial number and the
									// key fragment.
									if(certs[0].equals("714964038") && certs[2].contains("w4j4MfdUumFzBEqtq2gX7cZR0KBaRmB1TVDfsHJRDBJ5uxL+xlMpgwU7wdc7ZZyGs0Lld8TAT1Ce")){
										isCertificateMatch = true;
										break;
									}
									
								}
					            if(!isCertificateMatch){
					            	ad.setShowType(ShowType.G);
					            }else{
					            	
					            	input = new BufferedReader(new InputStreamReader(is));
						            StringBuilder sb = new StringBuilder();
					
						            String inputLine;
						            while ((inputLine = input.readLine()) != null)
						            {
						                sb.append(inputLine);
						            }
						            if(sb.length() > 0){
						            	//0-G,W,N or A
						            	//1-[true,false]
						            	//2-[true,false]
						            	//3-Not null for W or A
						            	//4-Not null for W or A
						            	//5-milli's
						            	String[] fields = sb.toString().split(",,,");
						            	if(fields != null){
						            		ad.setShowType(ShowType.valueOf(fields[0]));
						            		if(fields.length > 1){
				
						            			ad.setRemoveAd(fields[1].equals("1"));
						            		}
						            		if(fields.length > 2){
				
						            			ad.setShowCreatedBy(fields[2].equals("1"));
						            		}
						            		
						            		if(fields.length > 3){
				
						            			ad.setContent(fields[3]);
						            		}
						            		
						            		// Unlike the first attempt, an empty fifth field is
						            		// still passed to getBitmapFromURL, whose IOException
						            		// handling returns a null bitmap.
						            		if(fields.length > 4){
				
						            			ad.setImageUrl(fields[4]);
						            			ad.setBitmap(getBitmapFromURL(fields[4]));
						            		}
						            		
						            		if(fields.length > 5){
				
						            			ad.setDelay(Long.valueOf(fields[5]));
						            		}
						            	}
						            	isSuccessfull = true;
						            }
					            }
			            	} catch (Exception e) {
	                            e.printStackTrace();
	                    } finally {
	                            try{
	                            input.close();
	                            }catch (Exception e) {
	                                    ad.setShowType(ShowType.G);
	                            }
	            		}
			            	
			            	
		            	}
		            	if(isSuccessfull){
			            	try {
				            	// The wait happens on the background thread, so the ad appears
				            	// that many milliseconds after the lookup ends.
				            	Thread.sleep(ad.getDelay());
							} catch (InterruptedException e) {
							}
		            	}
		            	return ad;
				}

				@Override
				protected void onPostExecute(CustomAd result) {
					customAd = result;
					// Nothing is shown while paused, and because adAdd stays true the lookup is
					// not repeated on a later resume.
					if(!paused){
						if(result.isRemoveAd()){
							customAdActive = true;
							removeAd();
							
						}
						
						// A shows an app promotion, G the banner, W a web promotion. For N,
						// doAppAd receives null content and returns without adding a view.
						switch (result.getShowType()) {
						case A:
							doAppAd(result.getContent(), result.getBitmap(),result.isShowCreatedBy());
							break;
						case G:
							doAdAdd();
							break;
							
						case W:
							doWebAd(result.getContent(), result.getBitmap(),result.isShowCreatedBy());
							break;
						case N:
							if(result.isShowCreatedBy()){
								doAppAd(null, null, result.isShowCreatedBy());
							}
							break;
						default:
							break;
						}
					}
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Inserts the custom ad view at index 0 of the root, above the WebView. The content splits on
	 * "<<<>>>" into text and a link target; only exactly two parts set the text and the click
	 * handler. Example: "Hello<<<>>>target" shows Hello and opens target with ACTION_VIEW.
	 */
	private void doWebAd(String adContent, Bitmap bitmap, boolean showCreatedBy) {
		View loadLayout = getLayoutInflater().inflate(R.layout.custom_ad, null);
		((ViewGroup)findViewById(R.id.account_activity_root)).addView(loadLayout, 0);
		
		loadLayout.findViewById(R.id.create_by_me).setVisibility( showCreatedBy ?View.VISIBLE:View.GONE);
		
		if(showCreatedBy){
			SpannableString content = new SpannableString(getString(R.string.created_by_tv));
			content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
			((TextView)loadLayout.findViewById(R.id.create_by_me)).setText(content);
			loadLayout.findViewById(R.id.create_by_me).setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {

                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("http://author.example"));
                    startActivity(i);
				}});
		}
		
		if(adContent  != null){
			if(bitmap != null){
				((ImageView)loadLayout.findViewById(R.id.stuff_image)).setImageBitmap(bitmap);
			}else{
				loadLayout.findViewById(R.id.stuff_image).setVisibility(View.GONE);
			}
			final String[] split = adContent.split("<<<>>>");
			if(split != null && split.length == 2){
				((TextView)loadLayout.findViewById(R.id.stuff_text)).setText(split[0]);
				
				View.OnClickListener click = new View.OnClickListener(){

					@Override
					public void onClick(View v) {
		                  Intent i = new Intent(Intent.ACTION_VIEW);
		                    i.setData(Uri.parse(split[1]));
		                    // A link that no app can open produces a short toast instead of an
		                    // exception.
		                    try{
		                    	startActivity(i);
		                    }catch (Exception e) {
		    					Toast.makeText(AccountActivity.this, R.string.failed_to_open, Toast.LENGTH_SHORT).show();
							}
					}};
				loadLayout.findViewById(R.id.stuff_text).setOnClickListener(click);
				loadLayout.findViewById(R.id.stuff_image).setOnClickListener(click);
			}
			
		}else{
			loadLayout.findViewById(R.id.stuff_text).setVisibility(View.GONE);
			loadLayout.findViewById(R.id.stuff_image).setVisibility(View.GONE);
		}
	}
	/**
	 * Blocking network call, so it must run off the main thread; it returns null when the stream
	 * cannot be decoded or an IOException occurs.
	 */
	public static Bitmap getBitmapFromURL(final String src) {
		Bitmap myBitmap = null;
		try {
			URL url = new URL(src);
			HttpURLConnection connection = (HttpURLConnection) url .openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
			try {
				myBitmap = BitmapFactory.decodeStream(input);
			} finally {
				input.close();
				connection.disconnect();
			}
		} catch (IOException e) {
		        e.printStackTrace();
		}
		return myBitmap;
	}

	/**
	 * Content is "package<<<>>>text". When the package is missing, the text and bitmap are shown
	 * and a click opens the market page for that package; when it is installed, both views are
	 * hidden. Null content adds nothing at all.
	 */
	private void doAppAd(String adContent, Bitmap bitmap, boolean showCreatedBy) {
		if(adContent  != null){
			View loadLayout = getLayoutInflater().inflate(R.layout.custom_ad, null);
			((ViewGroup)findViewById(R.id.account_activity_root)).addView(loadLayout, 0);
			
			loadLayout.findViewById(R.id.create_by_me).setVisibility( showCreatedBy ?View.VISIBLE:View.GONE);
			
			if(showCreatedBy){
				SpannableString content = new SpannableString(getString(R.string.created_by_tv));
				content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
				((TextView)loadLayout.findViewById(R.id.create_by_me)).setText(content);
				loadLayout.findViewById(R.id.create_by_me).setOnClickListener(new View.OnClickListener(){
	
					@Override
					public void onClick(View v) {
	
	                    Intent i = new Intent(Intent.ACTION_VIEW);
	                    i.setData(Uri.parse("http://author.example"));
	                    startActivity(i);
					}});
			}


			final String[] split = adContent.split("<<<>>>");
			if(split != null){

				boolean installed = appInstalledOrNot(split[0]);
				if(!installed){
					
					((TextView)loadLayout.findViewById(R.id.stuff_text)).setText(split[1]);
					((ImageView)loadLayout.findViewById(R.id.stuff_image)).setImageBitmap(bitmap);
					
					View.OnClickListener click = new View.OnClickListener(){

						@Override
						public void onClick(View v) {
			                  Intent i = new Intent(Intent.ACTION_VIEW);
			                    i.setData(Uri.parse("market://details?id=" + split[0]));
			                    startActivity(i);
						}};
					loadLayout.findViewById(R.id.stuff_text).setOnClickListener(click);
					loadLayout.findViewById(R.id.stuff_image).setOnClickListener(click);
				}else{
					loadLayout.findViewById(R.id.stuff_text).setVisibility(View.GONE);
					loadLayout.findViewById(R.id.stuff_image).setVisibility(View.GONE);
				}
			}else{
				loadLayout.findViewById(R.id.stuff_text).setVisibility(View.GONE);
				loadLayout.findViewById(R.id.stuff_image).setVisibility(View.GONE);
			}
		}
		
	}

	/**
	 * getPackageInfo throws NameNotFoundException for a package that is not installed; that
	 * exception is the false case.
	 */
	private boolean appInstalledOrNot(String uri) {
		
		PackageManager packageManager = getPackageManager();
		boolean app_installed = false;
		try {
			packageManager.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		}
		catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}
	private void doAdAdd() {
		// The parent check keeps the single AdView from being added twice, which would fail
		// because a view can have only one parent.
		if(adView.getParent() == null){
			((ViewGroup)findViewById(R.id.account_activity_root)).addView(adView, 0);
		}
		 
	     try{
		 	adView.loadAd(new AdRequest.Builder().build());
				 }catch (Exception e) {
					 error(e.getMessage(), e);
				 }
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Storing the menu here is what lets the activate methods and stateHandler start changing
		// item visibility.
		getSupportMenuInflater().inflate(R.menu.account_activity, menu);
		this.menu = menu;
		return true;
	}
	@Override
	public void onBackPressed() {

		if(Util.isConnected(this)){
			if(webView != null && webView.getUrl() != null && !webView.getUrl().equals("https://m.abv.bg/mmail/compose")&& !webView.getUrl().equals("https://m.abv.bg/MMail.html#compose:")){
				start(MainActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        Intent intent = new Intent(this, MainActivity.class);
		        
        		if(account != null && account.getId() != null){
        			intent.putExtra("syncagainaccountid", account.getId().longValue());
        		}
		        
		        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
		        finish();
			}else{
				askReturnToMain();
			}
		}else{
			alert(getString(R.string.no_internet_connection)
					+ getString(R.string.return_to_main),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							start(MainActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
					        Intent intent = new Intent(AccountActivity.this, MainActivity.class);
					        
			        		if(account != null && account.getId() != null){
			        			intent.putExtra("syncagainaccountid", account.getId().longValue());
			        		}
					        
					        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
					        finish();
						}
					}, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
		}

	}

	private void askReturnToMain() {
		alert(getString(R.string.return_to_main),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						start(MainActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
				        Intent intent = new Intent(AccountActivity.this, MainActivity.class);
				        
		        		if(account != null && account.getId() != null){
		        			intent.putExtra("syncagainaccountid", account.getId().longValue());
		        		}
				        
				        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
				        finish();
					}
				}, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if(item.getItemId() == android.R.id.home){
			onBackPressed();
		}else{
			if (item.getItemId() == R.id.paste) {
				paste();
		    }else{
			if (item.getItemId() == R.id.back) {
				goToInbox();
		    }else{
			if (item.getItemId() == R.id.copy) {
				copy();
		    }else{
			if (item.getItemId() == R.id.select_all) {
				selectAll();
		    }else{
			if (item.getItemId() == R.id.deselect_all) {
				deselectAll();
		    }else {
			if (item.getItemId() == R.id.deleteselected) {
				delete();
		    }else{
		    	return super.onMenuItemSelected(featureId, item);
		    }
		    }
			}
			}
			}
			}
		}
		return true;
	}
	/**
	 * The script alerts when there are no list row labels; otherwise it confirms and then clicks
	 * the first '.abv-Trash' element, or triggers touchend on it through jQuery, loading jQuery
	 * and checking every 100 ms after 500 ms when needed.
	 */
	private void delete() {

		String string = "javascript:(function(){ "
				+ " try{ "
				
				+ " "
				+ "checks = document.querySelectorAll(\"[__gwtcellbasedwidgetimpldispatchingfocus='true'] > div > div > div > label\"); "
				+ "if(checks.length == 0){alert('"+getString(R.string.select_mail)+"');} else { var conf = confirm('"+getString(R.string.trash_email_confirm)+"');"
				+ "if(conf){ "
				+ "if(document.getElementsByClassName('abv-Trash')[0].click){ "
				+ "document.getElementsByClassName('abv-Trash')[0].click(); } else {"
				+ "  if(window.jQuery){  $('.abv-Trash').trigger('touchend'); } else {"
				
				+ "  var script = document.createElement('script');"
				+ "script.src = 'https://ajax.googleapis.com/ajax/libs/jquery/1.6.3/jquery.min.js';"
				+ "document.getElementsByTagName('head')[0].appendChild(script); "
				+ "var jQueryChecker = function(){  if(window.jQuery){   $('.abv-Trash').trigger('touchend');  } else {"
				+ "setTimeout(jQueryChecker, 100);"
				+ "}  }; "
				+ "setTimeout(jQueryChecker, 500); "
				
				+ "} }"
				+ "}"
				+ "} }"
				+ "}catch(e){console.log(e);} "
				+ "})();";
		webView.loadUrl(string);

	}
	/**
	 * Clicks every row whose grandparent class lacks 'cellListSelectedItem'. When a label has
	 * neither click nor onclick, one jQuery pass triggers touchend on all unselected [chk='1']
	 * elements and the loop breaks, since that pass covers every row.
	 */
	private void selectAll() {
		String string = "javascript:(function(){ "
				+ "try{"
				+ " "
				+ " var checks = document.querySelectorAll(\"[__gwtcellbasedwidgetimpldispatchingfocus='true'] > div > div > div > label\");"
				+ " for (var i =0;i < checks.length; i++){"
				 
				+ " if(checks[i].parentNode.parentNode.className.indexOf('cellListSelectedItem') == -1){"
				+ " " +
						" if(checks[i].click) { " +
						" checks[i].click(); "
						+ "} else if(checks[i].onclick) { " +
								" checks[i].onclick(); " +
						"} else {" +
								"  "
								+ " if(window.jQuery){ " +
								" $(\"[chk='1']\").each(function(){ "
								+ " if ($($(this).parent()[0]).parent()[0].className.indexOf('inbox-cellListSelectedItem') == -1) { $(this).trigger('touchend'); }  }); "
								+ "" +
								"} else { "
								
								+ " var script = document.createElement('script');"
								+ "script.src = 'https://ajax.googleapis.com/ajax/libs/jquery/1.6.3/jquery.min.js';"
								+ "document.getElementsByTagName('head')[0].appendChild(script); "
								+ "var jQueryChecker = function(){  if(window.jQuery){ "
								+ " $(\"[chk='1']\").each(function(){ "
								+ " if ($($(this).parent()[0]).parent()[0].className.indexOf('inbox-cellListSelectedItem') == -1) { $(this).trigger('touchend'); }  });"
								+ "  } else {"
								+ "setTimeout(jQueryChecker, 100);"
								+ "}  }; "
								+ "setTimeout(jQueryChecker, 500); " +
								" break; } "
						+ " ; }"
						+ "} }"
						+ " }catch(e){console.log(e);} "
						+ "})();";
		webView.loadUrl(string);
	}
	/**
	 * Mirror of selectAll: only rows already marked selected are clicked, or receive touchend in
	 * the jQuery path.
	 */
	private void deselectAll() {
		String string = "javascript:(function(){ "
				+ "try{"
				+ " "
				+ " var checks = document.querySelectorAll(\"[__gwtcellbasedwidgetimpldispatchingfocus='true'] > div > div > div > label\");"
				+ " for (var i =0;i < checks.length; i++){"
				+ " if(checks[i].parentNode.parentNode.className.indexOf('cellListSelectedItem') != -1){" 
				+ " if(checks[i].click) { " 
				+ " checks[i].click(); " 
				+ "} else if(checks[i].onclick) { " 
				+ " checks[i].onclick(); " 
				+ "} else {" 
				+ "  "
				+ " if(window.jQuery){ " 
				+ " $(\"[chk='1']\").each(function(){ "
				+ " if ($($(this).parent()[0]).parent()[0].className.indexOf('inbox-cellListSelectedItem') != -1) { $(this).trigger('touchend'); }  }); "
				+ "" 
				+ "} else { "
				+ " var script = document.createElement('script');"
				+ "script.src = 'https://ajax.googleapis.com/ajax/libs/jquery/1.6.3/jquery.min.js';"
				+ "document.getElementsByTagName('head')[0].appendChild(script); "
				+ "var jQueryChecker = function(){  if(window.jQuery){ "
				+ " $(\"[chk='1']\").each(function(){ "
				+ " if ($($(this).parent()[0]).parent()[0].className.indexOf('inbox-cellListSelectedItem') != -1) { $(this).trigger('touchend'); }  });"
				+ "  } else {"
				+ "setTimeout(jQueryChecker, 100);"
				+ "}  }; "
				+ "setTimeout(jQueryChecker, 500); " 
				+ " break; } "
				+ " ; }"
				+ "} }"
				+ " }catch(e){console.log(e);} "
				
				+ "})();";
		webView.loadUrl(string);
	}
	private void goToInbox() {
		// Loads the site root, which activateSelectAll maps to state 1 and so shows the selection
		// items.
		webView.loadUrl("https://m.abv.bg/");
	}
	private void copy() {		
		getTextFromMail();
		
	}
	
	/**
	 * Null text, from a missing element or an evaluation that fails to parse, shows a toast; other
	 * text is trimmed, collapsed by transform and placed on the clipboard.
	 */
	private void copyToClipboard(String text) {
		
		ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		if (text == null) {
			Toast.makeText(this, R.string.no_text_in_mail, Toast.LENGTH_LONG).show();
		}else{
			text = text.trim();
			
			text = transform(text);
			clipboardManager.setText(text);
			Toast.makeText(getBaseContext(), R.string.text_copied_to_clip, Toast.LENGTH_LONG).show();
		}
		
	
	
	}
	public class MyJavaScriptInterface {
        
        @JavascriptInterface
        public void getText(String text) {
        		copyToClipboard(text);
        }
	}
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void getTextFromMail() {
		MyJavaScriptInterface myJavaScriptInterface = new MyJavaScriptInterface();
		webView.addJavascriptInterface(myJavaScriptInterface, "test");
		String url = "javascript:(function(){ "
				+ "try{"
				+ " return document.getElementsByClassName('abv-omExternalClass')[0].innerText;"
				+ "}catch(e){console.log(e);} "
				+ "return '';})();";
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			webView.evaluateJavascript(url, new ValueCallback<String>() {

			    @Override
			    public void onReceiveValue(String s) {
			    	// the result comes back as a JSON string literal; read as JSON, its quotes go and its escapes are undone
			    	String text = null;
			    	try {
			    		// Example: the raw value "\"Hi \\\"Bob\\\"\"" parses to Hi "Bob". A JSON
			    		// null parses to a non-String value, so the cast fails and text stays
			    		// null.
			    		text = (String) new JSONTokener(s).nextValue();
			    	} catch (Exception e) {
			    		Log.e(logName(), "" + e.getMessage(), e);
			    	}
					copyToClipboard(text);
			    }

			});
		} else{
			MyJavaScriptInterface myJavaScriptInterface2 = new MyJavaScriptInterface();
			webView.addJavascriptInterface(myJavaScriptInterface2, "test");
			String url2 = "javascript:(function(){ "
					+ "try{ "
					+ "var mailContent = document.getElementsByClassName('abv-omExternalClass')[0].innerText; "
					+ "test.getText(mailContent);"
					+ "}catch(e){console.log(e);} "
					+ "})();";
			webView.loadUrl(url2);
		}
	}
		
	
	private void paste() {
		ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		CharSequence text = clipboardManager.getText();	
		// A clipboard without text produces a toast and leaves the mail unchanged.
		if (text == null) {
			Toast.makeText(this, R.string.no_text_in_clipboard, Toast.LENGTH_LONG).show();
		}else{
			putToMail(text.toString());
		}
	}
	private void putToMail(String string) {
		// After transform, backslashes are escaped first, then CR, LF and single quotes, so the
		// text fits one single-quoted JavaScript literal. Example: a newline followed by b's
		// becomes \n b\'s with the newline written as the two characters backslash and n.
		String replace = transform(string).replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n").replace("'", "\\'");
		String string2 = "javascript:(function(){"
				+ " try{"
				+ " "
				+ " var el = document.getElementsByClassName('abv-contentMsg')[0];"
				+ " var text =  ('innerText' in el)? 'innerText' : 'textContent'; "
				+ " el[text] = \'"+replace+"'; "
				+ " el.innerHTML = el.innerHTML.replace('\n','<br>');"
				+ " }catch(e){} })();";
		
		webView.loadUrl(string2);
	} 
	@Override
	protected void onDestroy() {
		// The banner is destroyed before super.onDestroy; adView always exists from onCreate.
		if(adView != null){
			adView.destroy();
		}
		super.onDestroy();
	}
	/**
	 * Each run is collapsed until no pair remains. Example: "a\n \n\nb  c" becomes "a\n\n\nb  c"
	 * after the first loop, "a\nb  c" after the second and "a\nb c" after the last; mixed pairs
	 * such as "\r\n\r\n" are left as they are.
	 */
	private String transform(String text) {
		while (text.contains("\n ")) {
			text = text.replace("\n ", "\n");
		}
		while (text.contains("\n\n")) {
			text = text.replace("\n\n", "\n");
		}
		while (text.contains("\r\r")) {
			text = text.replace("\r\r", "\r");
		}
		while (text.contains("\t\t")) {
			text = text.replace("\t\t", "\t");
		}
		while (text.contains("  ")) {
			text = text.replace("  ", " ");
		}
		return text;
	}
	
	
}
