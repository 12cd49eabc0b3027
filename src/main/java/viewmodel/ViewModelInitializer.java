/*
 * Pairs a ViewModel class with the function that builds it from creation extras. The factory
 * compares getClazz() with the requested class and calls getInitializer() with the extras. Both
 * fields are null-checked in the constructor and never reassigned.
 */
package viewmodel;

import androidx.lifecycle.ViewModel;

import androidx.lifecycle.viewmodel.CreationExtras;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class ViewModelInitializer<T extends ViewModel> {
    private final Class<T> clazz;
    private final Function1<CreationExtras, T> initializer;

    public ViewModelInitializer(Class<T> clazz, Function1<? super CreationExtras, ? extends T> initializer) {
        Intrinsics.checkNotNullParameter(clazz, "clazz");
        Intrinsics.checkNotNullParameter(initializer, "initializer");
        this.clazz = clazz;
        // The unchecked cast only narrows the wildcard bounds: callers pass a CreationExtras and
        // receive a T.
        this.initializer = (Function1<CreationExtras, T>) initializer;
    }

    public final Class<T> getClazz() {
        return this.clazz;
    }

    public final Function1<CreationExtras, T> getInitializer() {
        return this.initializer;
    }
}
