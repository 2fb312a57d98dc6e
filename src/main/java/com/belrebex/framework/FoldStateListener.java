/*
 * Receives window layout updates and tells native code whether the layout lists a folding feature
 * and whether that differs from the previous update. wasFolded starts false, so a first update
 * with no feature reports no change.
 */
package com.belrebex.framework;

import com.belrebex.nativeframework.FeralGameActivityInterface;

import androidx.core.util.Consumer;
import androidx.window.layout.FoldingFeature;
import androidx.window.layout.WindowLayoutInfo;

import java.util.Iterator;

public final class FoldStateListener implements Consumer {
    public boolean wasFolded;

    @Override
    public final void accept(Object obj) {
        boolean changed = true;
        WindowLayoutInfo layoutInfo = (WindowLayoutInfo) obj;
        Iterator it = layoutInfo.features.iterator();
        boolean folded = false;
        while (it.hasNext()) {
            if (((FoldingFeature)it.next()) != null) {
                folded = true;
                break;
            }
        }
        if (wasFolded != folded) {
            wasFolded = folded;
        } else {
            changed = false;
        }
        FeralGameActivityInterface.nativeOnFoldStateChange(folded, changed);
    }
}
