package com.zenribex.library.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.zenribex.library.util.AlertDialogFactory;
import com.zenribex.library.util.Util;

/**
 * Base of the screens: logging under logName(), the connection check, toasts, alerts and
 * starting another screen.
 */
public abstract class BaseSherlockActivity extends SherlockActivity {

    public String logName() {
        return getClass().getName();
    }

    protected boolean isConnected() {
        return Util.isConnected(this);
    }

    protected void info(String message) {
        Log.i(logName(), message);
    }

    protected void debug(String message) {
        Log.d(logName(), message);
    }

    protected void error(String message, Throwable e) {
        Log.e(logName(), message, e);
    }

    protected void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    protected AlertDialog alert(String message) {
        return AlertDialogFactory.getDialog(this, message);
    }

    protected AlertDialog alert(String message, DialogInterface.OnClickListener okListener) {
        return AlertDialogFactory.getDialog(this, message, okListener);
    }

    protected AlertDialog alert(String message, DialogInterface.OnClickListener okListener,
            DialogInterface.OnClickListener cancelListener) {
        return AlertDialogFactory.getDialog(this, message, okListener, cancelListener);
    }

    protected void start(Class<?> activity, int flags) {
        Intent intent = new Intent(this, activity);
        intent.setFlags(flags);
        startActivity(intent);
    }
}
