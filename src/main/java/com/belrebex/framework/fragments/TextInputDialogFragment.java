/*
 * Shows a text entry dialog for native code. The setters store configuration that onStart applies
 * to the EditText: input type, a length filter, a language filter and the current text, which is
 * then focused and selected. Confirming, by the positive button or the keyboard's Done action,
 * copies the edited text. Either button then reports the result through nativeTextInputComplete
 * before the base class handles the press.
 */
package com.belrebex.framework.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.LocaleList;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.belrebex.framework.GameActivityBase;
import com.belrebex.framework.LanguageInputFilter;
import com.belrebex.framework.R;
import com.belrebex.nativeframework.FeralGameActivityInterface;

import java.util.ArrayList;

import textinput.TextInputRequest;

public class TextInputDialogFragment extends DialogFragmentBase implements TextInputController, TextView.OnEditorActionListener
{
    public TextInputRequest request;
    /**
     * Holds the initial text until onStart shows it, then the confirmed text; setTextOnUiThread
     * stores null as an empty string.
     */
    public String text;
    public boolean filterEnabled;
    public int inputType;
    public EditText editText;
    public int maxLength;
    public LocaleList imeLocales;
    public OverlayHost host;

    public TextInputDialogFragment()
    {
    }

    public TextInputDialogFragment(int i)
    {
    }

    @Override
    public final void setInputType(final int type)
    {
        this.inputType = type;
    }

    @Override
    public final void setRequest(TextInputRequest request)
    {
        this.request = request;
    }

    @Override
    public final void setImeLocales(final LocaleList imeLocales)
    {
        this.imeLocales = imeLocales;
    }

    @Override
    public final void setFilterEnabled(boolean enabled)
    {
        this.filterEnabled = enabled;
    }

    @Override
    public final void setMaxLength(int maxLength)
    {
        this.maxLength = maxLength;
    }

    @Override
    public final void setTextOnUiThread(final String s, final GameActivityBase activity)
    {
        // The text is stored even before the view exists so onStart can show it; once the view
        // exists, the update is also posted to the UI thread.
        String newText = s != null ? s : "";
        this.text = newText;

        if (this.editText != null)
        {
            activity.runOnUiThread(() -> {
                this.text = newText;
                this.editText.setText(newText);
                this.editText.selectAll();
            });
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The keyboard stays visible without the window content being resized.
        if (dialog.getWindow() != null)
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        return dialog;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(2131492897, container, false);
        this.setCustomView(root);
        this.setButtonInternal(1, 2131690113, null, DialogInterface.BUTTON_POSITIVE, true);
        this.setButtonInternal(2, 2131690039, null, DialogInterface.BUTTON_NEGATIVE, true);
        root.findViewById(R.id.custom).setVisibility(View.GONE);
        EditText et = editText = root.findViewById(R.id.secondary_text);
        // Adding IME_ACTION_DONE makes the keyboard's action key reach onEditorAction, which
        // confirms like the positive button.
        et.setImeOptions(et.getImeOptions() | EditorInfo.IME_ACTION_DONE);
        et.setImeHintLocales(imeLocales);
        et.setShowSoftInputOnFocus(true);
        et.setOnEditorActionListener(this);
        et.addTextChangedListener(new TextInputWatcher(et));
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public final boolean onEditorAction(final TextView view, final int actionId, final KeyEvent event)
    {
        if (actionId == EditorInfo.IME_ACTION_DONE)
        {
            // Slot 0 with BUTTON_POSITIVE, so Done goes through the same confirm path as the
            // positive button.
            this.processButtonPressed(0, DialogInterface.BUTTON_POSITIVE);
            return true;
        }
        return false;
    }

    @Override
    public final void onStart()
    {
        super.onStart();

        // An inputType of 0 keeps the input type set by the layout.
        if (this.inputType != 0)
            this.editText.setInputType(this.inputType);

        // The filter list is rebuilt on each start and replaces any earlier filters; a maxLength
        // of 0 or less with filtering off leaves no filters at all.
        ArrayList<InputFilter> out = new ArrayList<>();

        if (maxLength > 0)
            out.add(new InputFilter.LengthFilter(maxLength));

        if (filterEnabled)
            out.add(new LanguageInputFilter(inputType, imeLocales));

        editText.setFilters(out.toArray(new InputFilter[0]));

        this.editText.setText(this.text);
        this.editText.requestFocus();
        this.editText.selectAll();

        // Native code is told input has started only while the host still holds an active text
        // input request.
        if (this.host != null && ((GameActivityBase)this.host).textInputDialog != null)
            FeralGameActivityInterface.nativeTextInputStarted();
    }

    @Override
    public final void processButtonPressed(final int slot, final int command)
    {
        // Any command other than BUTTON_POSITIVE counts as a cancel, and the text then keeps its
        // last stored value.
        final boolean confirmed = command == DialogInterface.BUTTON_POSITIVE;

        if (confirmed)
            this.text = this.editText.getText().toString();

        if (this.host != null)
        {
            GameActivityBase activity = (GameActivityBase)this.host;

            // The host's active request is cleared only when it is this dialog's request, so a
            // newer request stays in place.
            if (request == activity.textInputDialog)
                activity.textInputDialog = null;

            boolean plainInput = request.dialog instanceof PlainInputMarker;

            // The first argument is true for any non-positive button. For plain input the overlay
            // state is left alone; otherwise native code is also told the overlay closed.
            FeralGameActivityInterface.nativeTextInputComplete(!confirmed, text, plainInput);

            if (plainInput == false)
                FeralGameActivityInterface.nativeOverlayUpdated(false);
        }

        // The base class handles the press last, after native code already has the result.
        super.processButtonPressed(slot, command);
    }

    @Override
    public final void updateContentVisibility()
    {
        super.updateContentVisibility();
        // When the base class preserves height, its message becomes the input hint; otherwise the
        // hint is cleared.
        editText.setHint(this.isPreserveHeight() ? this.getMessage() : null);
    }
}
