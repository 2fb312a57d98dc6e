/*
 * Handles a button press on an alert by switching on methodId, which is fixed at construction.
 * Case 0 opens this app's store page and exits, cases 1 and 3 exit outright, and case 2 restarts
 * the app through the context's restarter. Any other id reports startup state 3 to native code.
 * Cases 0 to 3 each cast host.target to AlertContext, so the host must carry one.
 */
package com.belrebex.framework;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.belrebex.nativeframework.FeralGameActivityInterface;

import util.PathUtils;

public final class DialogButtonListener implements DialogInterface.OnClickListener
{
	public final int methodId;
	public final LicenseCallback host;

	public DialogButtonListener(final LicenseCallback s, final int m)
	{
		methodId = m;
		host = s;
	}

	@Override
	public final void onClick(final DialogInterface d, int btn)
	{
		switch (methodId)
		{
			case 0:
			{
				final AlertContext context = (AlertContext)host.target;
				// Passes the market details prefix and this app's package name to
				// PathUtils.buildUrl to form the store link.
				final String marketUrl = PathUtils.buildUrl("market://details?id=", context.activity.getPackageName());
				final Activity activity = context.activity;

				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl)));

				// The view intent is already dispatched, so closing this task's activities and
				// ending the process does not cancel opening the store.
				activity.finishAffinity();

				System.exit(0);
				break;
			}

			case 1:
			{
				((AlertContext)host.target).activity.finishAffinity();
				System.exit(0);
				break;
			}

			case 2:
			{
				((AlertContext)host.target).restarter.restartApp();
				break;
			}

			case 3:
			{
				((AlertContext)host.target).activity.finishAffinity();
				System.exit(0);
				break;
			}

			default:
			{
				FeralGameActivityInterface.nativeStartupState(3L, null);
				break;
			}
		}
	}
}
