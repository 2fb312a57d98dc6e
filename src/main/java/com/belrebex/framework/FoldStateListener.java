package com.belrebex.framework;

import com.belrebex.nativeframework.FeralGameActivityInterface;

import function.ValueConsumer;
import layout.FoldFeature;
import layout.LayoutInfo;

import java.util.Iterator;
import java.util.List;

/**
 * Sends the fold state to native code on every layout update, along with whether it differs from
 * the previous update.
 */
public final class FoldStateListener implements ValueConsumer {
    public boolean wasFolded;

    @Override
    public final void accept(Object obj) {
        boolean changed = true;
        LayoutInfo layoutInfo = (LayoutInfo) obj;
        Iterator it = ((List) layoutInfo.features).iterator();
        boolean folded = false;
        while (it.hasNext()) {
            // Any non-null feature in the list counts as folded.
            if (((FoldFeature)it.next()) != null) {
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
