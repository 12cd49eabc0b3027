package viewmodel;

import androidx.lifecycle.viewmodel.CreationExtras;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class MutableCreationExtras extends CreationExtras {

    /**
     * Setting a key that is already present replaces its value.
     */
    public <T> void set(CreationExtras.Key<T> key, T t) {
        Intrinsics.checkNotNullParameter(key, "key");
        this.getMap$lifecycle_viewmodel_release().put(key, t);
    }

    // Null when the key is absent.
    @Override
    public <T> T get(CreationExtras.Key<T> key) {
        Intrinsics.checkNotNullParameter(key, "key");
        return (T) this.getMap$lifecycle_viewmodel_release().get(key);
    }

    public MutableCreationExtras(CreationExtras initialExtras) {
        Intrinsics.checkNotNullParameter(initialExtras, "initialExtras");
        this.getMap$lifecycle_viewmodel_release().putAll(initialExtras.getMap$lifecycle_viewmodel_release());
    }

    public MutableCreationExtras() {
        // Mask 1 makes the three-argument constructor ignore the null and start from
        // CreationExtras.Empty.INSTANCE.
        this(null, 1, null);
    }

    // Default-argument constructor: bit 0 of the mask selects the empty extras
    public MutableCreationExtras(CreationExtras initialExtras, int mask, DefaultConstructorMarker defaultConstructorMarker) {
        this((mask & 1) != 0 ? CreationExtras.Empty.INSTANCE : initialExtras);
    }
}
