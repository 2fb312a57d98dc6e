package dialogs;

import com.belrebex.framework.fragments.DialogFactory;
import com.belrebex.framework.fragments.FragmentCallbacks;

/**
 * Callback of a fatal OK-only notice: any answer ends the process with the given exit status.
 */
public final class DefaultDialogCallback implements FragmentCallbacks
{
    public final int exitStatus;

    public DefaultDialogCallback(int exitStatus)
    {
        this.exitStatus = exitStatus;
    }

    @Override
    public final boolean onDialogResult(DialogFactory dialog, int requestCode, int resultCode, Object[] extras)
    {
        // Every button and every cancel exit alike; the return below is never reached.
        System.exit(exitStatus);
        return false;
    }
}
