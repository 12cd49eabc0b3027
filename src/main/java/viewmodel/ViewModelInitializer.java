package viewmodel;

import androidx.lifecycle.ViewModel;

import d3.l_2;

import viewmodel.a_2;
import e3.g_2;

public final class ViewModelInitializer<T extends ViewModel> {
    private final Class<T> clazz;
    private final l_2<a_2, T> initializer;

    public ViewModelInitializer(Class<T> clazz, l_2<? super a_2, ? extends T> initializer) {
        g_2.e(clazz, "clazz");
        g_2.e(initializer, "initializer");
        this.clazz = clazz;
        // The unchecked cast only narrows the wildcard bounds: callers pass an a_2 and receive a
        // T.
        this.initializer = (l_2<a_2, T>) initializer;
    }

    public final Class<T> getClazz() {
        return this.clazz;
    }

    public final l_2<a_2, T> getInitializer() {
        return this.initializer;
    }
}
