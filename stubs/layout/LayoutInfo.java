// Stand-in for androidx.window.layout.WindowLayoutInfo, under the name the code writes: the display
// features (folds) of a window at one moment.
package layout;

import java.util.List;

public final class LayoutInfo {
    public final List features;

    public LayoutInfo(List features) {
        this.features = features;
    }
}
