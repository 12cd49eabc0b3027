package viewmodel;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.g0_2;

import d3.l_2;

import viewmodel.a_2;
import e3.g_2;

/**
 * Creates a ViewModel by running the initializer whose clazz matches the requested class. If
 * nothing matches, or the match yields no ViewModel, it throws IllegalArgumentException.
 */
public final class InitializerViewModelFactory implements ViewModelProvider.Factory {
    private final ViewModelInitializer<?>[] initializers;

    public InitializerViewModelFactory(ViewModelInitializer<?>... initializers) {
        g_2.e(initializers, "initializers");
        this.initializers = initializers;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        return g0_2.a(this, modelClass);
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass, a_2 extras) {
        g_2.e(modelClass, "modelClass");
        g_2.e(extras, "extras");
        ViewModelInitializer<?>[] viewModelInitializers = this.initializers;
        ViewModel viewModel = null;
        // The loop never stops early. With duplicate classes the last match wins, and a later
        // match that yields no ViewModel clears an earlier result.
        for (ViewModelInitializer<?> initializer : viewModelInitializers) {
            if (g_2.a(initializer.getClazz(), modelClass)) {
                l_2<a_2, ?> initializerL = initializer.getInitializer();
                Object invoke = initializerL.c(extras);
                if (invoke instanceof ViewModel) {
                    viewModel = (ViewModel) invoke;
                } else {
                    viewModel = null;
                }
            }
        }
        if (viewModel != null) {
            return (T) viewModel;
        }
        throw new IllegalArgumentException("No initializer set for given class " + modelClass.getName());
    }
}
