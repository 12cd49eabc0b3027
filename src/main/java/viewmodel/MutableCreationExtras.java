package viewmodel;

import viewmodel.a_2;
import e3.e_2;
import e3.g_2;

public final class MutableCreationExtras extends a_2 {

    /**
     * Setting a key that is already present replaces its value.
     */
    public <T> void set(a_2.b_2<T> key, T t) {
        g_2.e(key, "key");
        this.a().put(key, t);
    }

    public MutableCreationExtras(a_2 initialExtras) {
        g_2.e(initialExtras, "initialExtras");
        this.a().putAll(initialExtras.a());
    }

    public MutableCreationExtras() {
        // Mask 1 makes the three-argument constructor ignore the null and start from a_2.a_3.b.
        this(null, 1, null);
    }

    // Default-argument constructor: bit 0 of the mask selects the empty extras
    public MutableCreationExtras(a_2 initialExtras, int i, e_2 defaultConstructorMarker) {
        this((i & 1) != 0 ? a_2.a_3.b : initialExtras);
    }
}
