package com.belrebex.framework.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.LocaleList;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import com.belrebex.framework.GameActivityBase;
import com.belrebex.framework.LanguageInputFilter;
import com.belrebex.nativeframework.FeralGameActivityInterface;

import java.util.ArrayList;

import textinput.TextInputRequest;

/**
 * Inline ("hard keyboard") text input: a bare edit field at the bottom of the screen with no
 * title or buttons. Enter completes it unless the field is multi-line and not set to close on
 * Enter; Back cancels it.
 */
public class PlainInputMarker extends DialogFragmentBase implements TextInputController
{
    public boolean multiline;
    public boolean closeOnEnter;
    public GameActivityBase host;
    public TextInputRequest request;
    public int inputType;
    public boolean filterEnabled;
    public int maxLength;
    public LocaleList imeLocales;
    public String text = "";
    public EditText editText;

    @Override
    public void setInputType(int inputType)
    {
        this.inputType = inputType;
    }

    @Override
    public void setRequest(TextInputRequest request)
    {
        this.request = request;
    }

    @Override
    public void setImeLocales(LocaleList localeList)
    {
        imeLocales = localeList;
    }

    @Override
    public void setFilterEnabled(boolean filterEnabled)
    {
        this.filterEnabled = filterEnabled;
    }

    @Override
    public void setMaxLength(int maxLength)
    {
        this.maxLength = maxLength;
    }

    @Override
    public void setTextOnUiThread(String newText, GameActivityBase activity)
    {
        // null becomes "", so the field and the completion call never receive null.
        text = newText != null ? newText : "";
        if (editText != null)
            activity.runOnUiThread(() -> editText.setText(text));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        editText = new EditText(inflater.getContext());
        // 0 keeps EditText's default input type.
        if (inputType != 0)
            editText.setInputType(inputType);
        ArrayList<InputFilter> filters = new ArrayList<>();
        // A maxLength of 0 or less means no length limit.
        if (maxLength > 0)
            filters.add(new InputFilter.LengthFilter(maxLength));
        if (filterEnabled)
            filters.add(new LanguageInputFilter(inputType, imeLocales));
        // Replaces the field's existing filters with this list; an empty list removes them all.
        editText.setFilters(filters.toArray(new InputFilter[0]));
        editText.setImeHintLocales(imeLocales);
        // Set before the watcher is added so the initial text is not reported to native code as an
        // edit.
        editText.setText(text);
        editText.addTextChangedListener(new TextInputWatcher(editText));
        // IME actions and the hardware Enter key both go through enterPressed. A false return
        // leaves the default handling, a line break, to the field.
        editText.setOnEditorActionListener((v, action, event) -> enterPressed());
        // Matches only ACTION_DOWN, so one press completes the input once.
        editText.setOnKeyListener((v, keyCode, event) -> keyCode == KeyEvent.KEYCODE_ENTER
            && event.getAction() == KeyEvent.ACTION_DOWN && enterPressed());
        return editText;
    }

    public final boolean enterPressed()
    {
        // Multi-line input keeps Enter as a newline unless closeOnEnter is set.
        if (multiline && !closeOnEnter)
            return false;
        processButtonPressed(0, DialogInterface.BUTTON_POSITIVE);
        return true;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Window settings go in onStart because the dialog window exists only after it is created.
        getDialog().getWindow().setGravity(Gravity.BOTTOM);
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Keeps the soft keyboard showing while the field is open.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        editText.requestFocus();
        // Native code is told of the start only while the activity has an open text input request.
        if (host != null && host.textInputDialog != null)
            FeralGameActivityInterface.nativeTextInputStarted();
    }

    @Override
    public void processButtonPressed(int slot, int command)
    {
        boolean confirmed = command == DialogInterface.BUTTON_POSITIVE;
        // Only a confirm reads the field. A cancel reports the text last set, not what was typed.
        if (confirmed)
            text = editText.getText().toString();
        if (host != null)
        {
            // Clears the activity's request only if it is this one, so a newer request is not
            // dropped.
            if (request == host.textInputDialog)
                host.textInputDialog = null;
            // The first argument is true on cancel.
            FeralGameActivityInterface.nativeTextInputComplete(!confirmed, text, true);
        }
        // The base handling runs only after native code has been told.
        super.processButtonPressed(slot, command);
    }
}
