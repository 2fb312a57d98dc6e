/*
 * Failure listener that ignores the exception, for tasks whose failure needs no handling.
 */
package app.drive;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;

public final class NoOpFailureListener implements OnFailureListener {
  @Override
  public final void onFailure(@NonNull Exception e) {
  }
}
