// Stand-in for androidx.core.graphics.drawable.IconCompat: holds the icon's object (a Bitmap for type 1).
package androidx.core.graphics.drawable;

public class IconCompat {
    public Object mObj1;

    /**
     * The type is ignored here, unlike IconCompat, which stores it.
     */
    public IconCompat(int type) {
    }
}
