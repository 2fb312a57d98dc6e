package com.belrebex.framework.fragments;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.inputmethod.BaseInputConnection;
import android.widget.EditText;

import com.belrebex.nativeframework.FeralGameActivityInterface;

/**
 * Reports each edit of a text input field to native code, with the IME's composing range, and
 * shows the text native code answers with when it differs.
 */
public final class TextInputWatcher implements TextWatcher
{
    public final EditText editText;
    public boolean replacing;

    public TextInputWatcher(EditText editText)
    {
        this.editText = editText;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }

    @Override
    public final void afterTextChanged(Editable s)
    {
        // setText below fires this watcher again; the flag stops that edit from being reported
        // back.
        if (replacing)
            return;
        String text = s.toString();
        int start = BaseInputConnection.getComposingSpanStart(s);
        int end = BaseInputConnection.getComposingSpanEnd(s);
        // Empty when there is no composing span. For example, "hello" composing over 2..5 gives
        // "llo".
        String composing = start >= 0 && end > start ? text.substring(start, end) : "";
        // start and end are -1 when nothing is composing. The last argument is 1 only while
        // composing.
        String answer = FeralGameActivityInterface.nativeTextInputUpdate(text, composing, start, end, composing.isEmpty() ? 0 : 1);
        if (answer != null && !answer.equals(text))
        {
            replacing = true;
            editText.setText(answer);
            // Puts the caret at the end of the replaced text.
            editText.setSelection(answer.length());
            replacing = false;
        }
    }
}
