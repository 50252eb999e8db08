/*
 * Declares a binding with no variables that only exposes the stateMarker view and the label text
 * view, so callers set their content directly through these public fields.
 */
package eu.ralvara.app.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

public abstract class ItemShipmentStateBinding extends ViewDataBinding {
  @NonNull
  public final View stateMarker;

  @NonNull
  public final TextView label;

  protected ItemShipmentStateBinding(Object _bindingComponent, View _root, int _localFieldCount,
      View stateMarker,
      TextView label) {
    super(_bindingComponent, _root, _localFieldCount);
    this.stateMarker = stateMarker;
    this.label = label;
  }
}
