// Stand-in for androidx.window.layout.FoldingFeature: a fold or hinge across the display, listed in
// WindowLayoutInfo.features.
package androidx.window.layout;

public class FoldingFeature {
}
