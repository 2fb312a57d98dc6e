// Stand-in for androidx.window.layout.FoldingFeature, under the name the code writes: a fold or
// hinge across the display, listed in LayoutInfo.features.
package layout;

public class FoldFeature {
}
