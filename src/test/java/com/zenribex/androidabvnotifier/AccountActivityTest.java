package com.zenribex.androidabvnotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.google.android.gms.ads.AdView;
import com.sun.net.httpserver.HttpServer;
import com.zenribex.androidabvnotifier.model.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest extends TestSupport {

	private static final String INDEX = "https://m.abv.bg/index.html";
	private Account account;
	private AccountActivity activity;
	private WebView web;

	private void open(Intent intent) throws Exception {
		activity = Robolectric.buildActivity(AccountActivity.class, intent).setup().get();
		web = (WebView) activity.findViewById(R.id.abv_webview);
	}

	private void openLoaded() throws Exception {
		account = account("me@abv.bg", "p'w");
		open(new Intent().putExtra("accountId", account.getId()));
		waitFor(() -> INDEX.equals(shadowOf(web).getLastLoadedUrl()));
	}

	private WebViewClient client() {
		return shadowOf(web).getWebViewClient();
	}

	private Menu menu() throws Exception {
		Field field = AccountActivity.class.getDeclaredField("menu");
		field.setAccessible(true);
		return (Menu) field.get(activity);
	}

	private String visible() throws Exception {
		ShadowLooper.idleMainLooper();
		String shown = "";
		for (int i = 0; i < 6; i++) {
			shown += menu().getItem(i).isVisible() ? "1" : "0";
		}
		return shown;
	}

	private String loaded() {
		return shadowOf(web).getLastLoadedUrl();
	}

	@Test
	public void opensTheWebMailAndFillsInTheLogin() throws Exception {
		openLoaded();
		assertEquals("me@abv.bg", activity.getTitle().toString());
		assertTrue(web.getSettings().getJavaScriptEnabled());

		client().onPageFinished(web, INDEX);
		assertTrue(loaded(), loaded().startsWith("javascript:"));
		assertTrue(loaded().contains("checks[0].value='me@abv.bg';"));
		assertTrue(loaded().contains("checks[0].value='p\\'w';"));

		client().onPageStarted(web, "https://m.abv.bg/MMail.html", null);
		assertEquals("Loading mail: opening the inbox", ((TextView) activity.findViewById(R.id.progress_text)).getText());
		client().onPageFinished(web, "https://m.abv.bg/MMail.html");
		assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
	}

	@Test
	public void fromANotificationCancelsItUnlessSticky() throws Exception {
		account = account("me@abv.bg", "pw");
		account.setName("Work");
		String id = String.valueOf(account.getId());
		NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(id.hashCode(), new Notification());

		open(new Intent().putExtra("accountIdFromSync", id).putExtra("ISSTICKY", true));
		waitFor(() -> INDEX.equals(loaded()));
		assertEquals("Work", activity.getTitle().toString());
		assertNotNull(shadowOf(manager).getNotification(id.hashCode()));

		open(new Intent().putExtra("accountIdFromSync", id));
		waitFor(() -> INDEX.equals(loaded()));
		assertNull(shadowOf(manager).getNotification(id.hashCode()));
	}

	@Test
	public void menuShowsItemsByPageState() throws Exception {
		openLoaded();
		client().onPageStarted(web, INDEX, null);
		assertEquals("000000", visible());
		client().shouldInterceptRequest(web, "https://m.abv.bg/mmail/message");
		assertEquals("110000", visible());
		client().shouldInterceptRequest(web, "https://m.abv.bg/mmail/folders");
		client().shouldInterceptRequest(web, "https://m.abv.bg/logo.png");
		assertEquals("110000", visible());
		client().shouldInterceptRequest(web, "https://m.abv.bg/mmail/compose");
		assertEquals("001000", visible());
		client().shouldInterceptRequest(web, "https://m.abv.bg/mmail/list?action_name=Inbox");
		assertEquals("000111", visible());
	}

	@Test
	public void menuActionsCopyPasteAndLoadTheirScripts() throws Exception {
		openLoaded();
		Menu menu = menu();
		ClipboardManager clipboard = (ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE);
		menu.performIdentifierAction(R.id.paste, 0);
		ShadowLooper.idleMainLooper();
		assertEquals("The clipboard holds no text.", ShadowToast.getTextOfLatestToast());

		menu.performIdentifierAction(R.id.copy, 0);
		shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"Caf\\u00e9  ok\"");
		assertEquals("Café ok", clipboard.getText().toString());

		menu.performIdentifierAction(R.id.paste, 0);
		assertTrue(loaded(), loaded().contains("el[text] = 'Café ok';"));
		// quotes, backslashes and line breaks come through the copy and the paste script
		menu.performIdentifierAction(R.id.copy, 0);
		shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"it's \\\"hi\\\" C:\\\\new\\r\\nline\"");
		assertEquals("it's \"hi\" C:\\new\r\nline", clipboard.getText().toString());
		menu.performIdentifierAction(R.id.paste, 0);
		assertTrue(loaded(), loaded().contains("el[text] = 'it\\'s \"hi\" C:\\\\new\\r\\nline';"));
		menu.performIdentifierAction(R.id.select_all, 0);
		assertTrue(loaded().contains("indexOf('cellListSelectedItem') == -1"));
		menu.performIdentifierAction(R.id.deselect_all, 0);
		assertTrue(loaded().contains("indexOf('cellListSelectedItem') != -1"));
		menu.performIdentifierAction(R.id.deleteselected, 0);
		assertTrue(loaded().contains("confirm('Move the selected mails to the trash?')"));
		menu.performIdentifierAction(R.id.back, 0);
		assertEquals("https://m.abv.bg/", loaded());
	}

	@Test
	public void downloadAsksPermissionSavesAndAsksToOpen() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			boolean found = exchange.getRequestURI().getPath().equals("/f");
			exchange.sendResponseHeaders(found ? 200 : 404, 5);
			exchange.getResponseBody().write("hello".getBytes());
			exchange.close();
		});
		server.start();
		try {
			openLoaded();
			String url = "http://127.0.0.1:" + server.getAddress().getPort();
			shadowOf(web).getDownloadListener().onDownloadStart(url + "/f", "", "attachment; filename=\"a.txt\"", "text/plain", 5);
			assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
			activity.onRequestPermissionsResult(123, new String[0], new int[0]);
			assertTrue(dialogText().startsWith("Without the storage permission"));

			shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			activity.onRequestPermissionsResult(123, new String[0], new int[0]);
			File file = new File(Environment.getExternalStorageDirectory(), "Download/a.txt");
			waitFor(() -> dialogText().equals("Open " + file + "?"));
			assertEquals("hello", new String(Files.readAllBytes(file.toPath())));
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			((CheckBox) shadowOf(dialog).getView().findViewById(R.id.checkBox)).setChecked(true);
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			assertEquals(Intent.ACTION_VIEW, lastStarted().getAction());
			SharedPreferences prefs = activity.getSharedPreferences("prefs", 0);
			waitFor(() -> !prefs.getBoolean("askOpenDownloadedFile", true));

			shadowOf(web).getDownloadListener().onDownloadStart(url + "/f", "", "attachment; filename=b.txt", "text/plain", 5);
			waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
			assertEquals("file://" + new File(file.getParent(), "b.txt"), lastStarted().getDataString());

			shadowOf(web).getDownloadListener().onDownloadStart(url + "/gone", "", "attachment; filename=c.txt", "", 0);
			waitFor(() -> dialogText().startsWith("Download of c.txt failed."));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void backReturnsToTheMainScreenWithARecheck() throws Exception {
		openLoaded();
		activity.onBackPressed();
		assertEquals((long) account.getId(), lastStarted().getLongExtra("syncagainaccountid", 0));
		assertTrue(activity.isFinishing());

		openLoaded();
		web.loadUrl("https://m.abv.bg/MMail.html#compose:");
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		assertEquals("Return to the accounts?", dialogText());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(MainActivity.class.getName(), lastStarted().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void withoutAConnectionItSaysSo() throws Exception {
		ConnectivityManager manager = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		for (NetworkInfo info : manager.getAllNetworkInfo()) {
			shadowOf(manager).setNetworkInfo(info.getType(), ShadowNetworkInfo.newInstance(null, info.getType(), 0, true, NetworkInfo.State.DISCONNECTED));
		}
		account = account("me@abv.bg", "pw");
		open(new Intent().putExtra("accountId", account.getId()));
		waitFor(() -> activity.getString(R.string.no_internet_connection).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(loaded());
	}

	@Test
	public void withNoAdServerTheBannerIsAddedAtTheTop() throws Exception {
		openLoaded();
		ViewGroup root = (ViewGroup) activity.findViewById(R.id.account_activity_root);
		waitFor(() -> root.getChildAt(0) instanceof AdView);
	}

	private Context context() {
		return org.robolectric.RuntimeEnvironment.getApplication();
	}

	private String dialogText() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		View view = dialog == null ? null : shadowOf(dialog).getView();
		View text = view == null ? null : view.findViewById(R.id.textView);
		return view == null ? "" : ((TextView) (text == null ? view : text)).getText().toString();
	}

	private Intent lastStarted() {
		ShadowLooper.idleMainLooper();
		Intent last = shadowOf(activity).getNextStartedActivity();
		while (shadowOf(activity).getNextStartedActivity() != null) {
		}
		return last;
	}
}
