/*
 * Contract for a text input dialog: the setters store input type, request, IME locales, filtering
 * and maximum length for the implementation to apply. setTextOnUiThread replaces the text after
 * the dialog exists.
 */
package com.belrebex.framework.fragments;

import android.app.FragmentManager;
import android.os.LocaleList;

import com.belrebex.framework.GameActivityBase;

import textinput.TextInputRequest;

public interface TextInputController
{
	void setInputType(final int inputType);
	void setRequest(TextInputRequest request);
	void setImeLocales(final LocaleList localeList);
	void setFilterEnabled(boolean filterEnabled);
	void dismiss();
	void setMaxLength(final int maxLength);
	void setTextOnUiThread(final String newText, final GameActivityBase activity);
	void show(final FragmentManager fragmentManager, final String tag);
}
