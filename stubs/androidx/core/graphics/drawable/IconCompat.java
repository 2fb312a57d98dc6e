// Stand-in for androidx.core.graphics.drawable.IconCompat: the icon type and its object (a Bitmap for type 1).
package androidx.core.graphics.drawable;

public class IconCompat {
    public final int mType;
    public Object mObj1;

    public IconCompat(int type) {
        this.mType = type;
    }
}
