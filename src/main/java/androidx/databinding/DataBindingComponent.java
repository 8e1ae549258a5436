package androidx.databinding;

// The interface that the data binding compiler generates into an app; this app has no binding adapters.
public interface DataBindingComponent {
}
