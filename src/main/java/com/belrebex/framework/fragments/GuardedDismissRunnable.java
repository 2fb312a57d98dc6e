/*
 * Delivers a dialog result, made of a request code, a result code and extra arguments, to the
 * owner's callback. It dismisses the owner unless the callback returns true, then clears the
 * owner's pending flag in either case.
 */
package com.belrebex.framework.fragments;

public final class GuardedDismissRunnable implements Runnable
{
	public final DialogFactory owner;
	public final int requestCode;
	public final int resultCode;
	public final Object[] args;

	public GuardedDismissRunnable(final DialogFactory factory, final int slot, final int command, final Object[] extras)
	{
		owner = factory;
		requestCode = slot;
		resultCode = command;
		args = extras;
	}

	@Override
	public final void run()
	{
		if (owner.callback.onDialogResult(owner, requestCode, resultCode, args) == false)
			owner.dismiss();

		owner.pending = false;
	}
}
