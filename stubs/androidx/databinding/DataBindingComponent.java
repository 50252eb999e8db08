// Stand-in for the data-binding runtime (androidx.databinding), which no registry serves.
// The app's layouts use no binding adapters of their own, so the component holds nothing.
package androidx.databinding;

public interface DataBindingComponent {
}
