package textinput;

import android.text.InputType;

import com.belrebex.framework.GameActivityBase;
import com.belrebex.framework.fragments.TextInputController;

/**
 * One text input request of the engine: the activity's textInputDialog while it is open.
 */
public final class TextInputRequest
{
    public GameActivityBase activity;
    public TextInputController dialog;

    /** Flag 0x2 asks for multi-line text. */
    public static int combineFlags(int inputType, int flags)
    {
        // For example, flags 3 has the 0x2 bit set and adds TYPE_TEXT_FLAG_MULTI_LINE; the other
        // flag bits are ignored.
        return inputType | ((flags & 2) != 0 ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0);
    }
}
