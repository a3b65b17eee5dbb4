package com.zenribex.androidabvnotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android does (the Application of the manifest, then the launcher) and prints
 * what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest extends TestSupport {

	@Test
	public void startShowsTheAccountList() throws Exception {
		account("first@abv.bg", "secret");
		ABVNotifierApplication.accounts = null;
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.account_list);
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		StringBuilder screen = new StringBuilder("== " + activity.getTitle() + " ==\n");
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			screen.append(text(row, R.id.day_of_the_week)).append(" | ").append(text(row, R.id.account_adapter_not_readed_mails))
					.append(" | ").append(text(row, R.id.status_text)).append('\n');
		}
		System.out.print(screen);
		assertEquals(1, list.getChildCount());
		assertTrue(screen.toString().contains("first@abv.bg | 0 emails | Not checked yet"));
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
