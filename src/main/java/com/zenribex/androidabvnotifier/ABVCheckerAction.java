package com.zenribex.androidabvnotifier;

import android.os.AsyncTask;

import com.zenribex.androidabvnotifier.model.ABVData;
import com.zenribex.androidabvnotifier.model.Account;

public abstract class ABVCheckerAction<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
	protected AsyncTask asyncTask;

	public void setAccount(Account account) {
		this.account = account;
	}

	protected Account account;

	public abstract void doOnStatus(ABVData.MessageStatus status);

}
