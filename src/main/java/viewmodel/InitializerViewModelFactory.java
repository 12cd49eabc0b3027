/*
 * Creates a ViewModel by finding the requested class among the ViewModelInitializer entries passed
 * at construction, then calling that entry's function with the creation extras. The entries array
 * is kept as given.
 */
package viewmodel;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.viewmodel.CreationExtras;

import kotlin.jvm.internal.Intrinsics;

public final class InitializerViewModelFactory implements ViewModelProvider.Factory {
    private final ViewModelInitializer<?>[] initializers;

    public InitializerViewModelFactory(ViewModelInitializer<?>... initializers) {
        Intrinsics.checkNotNullParameter(initializers, "initializers");
        this.initializers = initializers;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        return ViewModelProvider.Factory.super.create(modelClass);
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass, CreationExtras extras) {
        Intrinsics.checkNotNullParameter(modelClass, "modelClass");
        Intrinsics.checkNotNullParameter(extras, "extras");
        ViewModel viewModel = null;
        // The loop has no break, so when several entries share a class the last one decides. A
        // match whose function returns a non-ViewModel clears any earlier result.
        for (ViewModelInitializer<?> initializer : this.initializers) {
            if (Intrinsics.areEqual(initializer.getClazz(), modelClass)) {
                Object created = initializer.getInitializer().invoke(extras);
                if (created instanceof ViewModel) {
                    viewModel = (ViewModel) created;
                } else {
                    viewModel = null;
                }
            }
        }
        if (viewModel != null) {
            // Unchecked cast, relying on the matched entry's function producing its own class.
            return (T) viewModel;
        }
        // Reached when no entry matches the class, or when the last match produced no ViewModel.
        throw new IllegalArgumentException("No initializer set for given class " + modelClass.getName());
    }
}
