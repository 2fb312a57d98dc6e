// Stand-in for androidx.window.layout.WindowLayoutInfo: the display features (folds) of a window at
// one moment.
package androidx.window.layout;

import java.util.List;

public final class WindowLayoutInfo {
    public final List features;

    public WindowLayoutInfo(List features) {
        this.features = features;
    }
}
