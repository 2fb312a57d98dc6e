/*
 * Base of cached Drive entries, holding the parent folder, the name and a file flag; subclasses
 * supply the path, which toString shows after the bracketed name.
 */
package app.drive;

import androidx.annotation.NonNull;

public abstract class CacheNode {

  public DriveNode parent;
  public String name;
  public final boolean isFile;

  public CacheNode(DriveNode parent, String name, boolean isFile) {
    this.parent = parent;
    this.name = name;
    this.isFile = isFile;
  }

  public abstract String getPath();

  @NonNull
  @Override
  public final String toString() {
    return "[" + name + "] (" + getPath() + ")";
  }

}
