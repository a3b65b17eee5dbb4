package com.zenribex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.os.Looper;
import android.widget.EditText;

import com.zenribex.library.async.Async;
import com.zenribex.library.async.Command;
import com.zenribex.library.util.CacheDrawableUtils;
import com.zenribex.library.util.EditTextUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

	@Test
	public void asyncHandsTheWorkResultToTheAfterCommandOnTheMainThread() throws Exception {
		final Thread[] threads = new Thread[2];
		final Object[] seen = new Object[1];
		Async.create(RuntimeEnvironment.getApplication(), null, new Command<String>() {
			@Override
			public String execute() {
				threads[0] = Thread.currentThread();
				return "done";
			}
		}, new Command<String>() {
			@Override
			public void executeOnly() {
				threads[1] = Thread.currentThread();
				seen[0] = getResult();
			}
		}, false);
		for (int i = 0; i < 500 && seen[0] == null; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertEquals("done", seen[0]);
		assertSame(Looper.getMainLooper().getThread(), threads[1]);
		assertNotSame(threads[0], threads[1]);
	}

	@Test
	public void editTextValidationAndDoubleFormat() {
		EditText text = new EditText(RuntimeEnvironment.getApplication());
		text.setText("12.5");
		assertEquals(12.5, EditTextUtil.validateDouble(text), 0);
		assertEquals(EditTextUtil.INVALID_TEXT, EditTextUtil.validateLong(text));
		assertEquals(EditTextUtil.INVALID_TEXT, EditTextUtil.validateInteger(text), 0);
		text.setText("x");
		assertEquals(EditTextUtil.INVALID_TEXT, EditTextUtil.validateDouble(text), 0);
		assertEquals("3", EditTextUtil.formatDouble(3.0));
		assertEquals("3.25", EditTextUtil.formatDouble(3.25));
	}

	@Test
	public void drawablesAreLoadedOnceAndThenServedFromTheCache() {
		android.graphics.drawable.Drawable first = CacheDrawableUtils.get(RuntimeEnvironment.getApplication(), android.R.drawable.checkbox_on_background);
		assertSame(first, CacheDrawableUtils.get(RuntimeEnvironment.getApplication(), android.R.drawable.checkbox_on_background));
	}
}
