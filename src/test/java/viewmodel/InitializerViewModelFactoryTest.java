/*
 * Checks that InitializerViewModelFactory picks the initializer registered for the requested class
 * and hands it the CreationExtras. This holds whether the factory is called directly or through a
 * ViewModelProvider. Refusals are compared as exception class plus message, so the exact message
 * text is part of what is tested.
 */
package viewmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.viewmodel.CreationExtras;

import java.util.function.Supplier;

import org.junit.Test;

public class InitializerViewModelFactoryTest {

    public static class Named extends ViewModel {
        /**
         * Holds whatever the initializer read from the extras under KEY, so a test can see which
         * key reached the factory.
         */
        final String key;

        Named(String key) {
            this.key = key;
        }
    }

    public static class Other extends ViewModel {
    }

    public static class Unmade extends ViewModel {
    }

    public static class Unlisted extends ViewModel {
    }

    /**
     * ViewModelProvider.get(key, class) puts its key into the extras under this entry, which is
     * how Named receives "history".
     */
    private static final CreationExtras.Key<String> KEY = ViewModelProvider.NewInstanceFactory.VIEW_MODEL_KEY;

    private static InitializerViewModelFactory factory() {
        // Unlisted gets no initializer here, and Unmade's initializer returns null, so each covers
        // a different refusal path.
        return new InitializerViewModelFactory(
                new ViewModelInitializer<>(Other.class, extras -> new Other()),
                new ViewModelInitializer<>(Named.class, extras -> new Named(extras.get(KEY))),
                new ViewModelInitializer<>(Unmade.class, extras -> null));
    }

    private static String error(Supplier<Object> run) {
        try {
            // Success and failure both become text, so one assertEquals covers either outcome and
            // shows the created object if no exception is thrown.
            return "created " + run.get();
        } catch (RuntimeException e) {
            return e.getClass().getSimpleName() + ": " + e.getMessage();
        }
    }

    @Test
    public void createsThroughTheInitializerOfTheClass() {
        MutableCreationExtras extras = new MutableCreationExtras();
        extras.set(KEY, "cells");
        Named named = factory().create(Named.class, extras);
        assertEquals("cells", named.key);
        assertTrue(factory().create(Other.class, extras) instanceof Other);
        // through a provider, which passes its key in the extras
        assertEquals("history", new ViewModelProvider(new ViewModelStore(), factory()).get("history", Named.class).key);
    }

    @Test
    public void refusesAClassWithoutAViewModel() {
        InitializerViewModelFactory factory = factory();
        CreationExtras extras = CreationExtras.Empty.INSTANCE;
        assertEquals("IllegalArgumentException: No initializer set for given class " + Unlisted.class.getName(),
                error(() -> factory.create(Unlisted.class, extras)));
        // an initializer that yields no ViewModel counts as none
        assertEquals("IllegalArgumentException: No initializer set for given class " + Unmade.class.getName(),
                error(() -> factory.create(Unmade.class, extras)));
        // without extras the factory creates nothing
        assertTrue(error(() -> factory.create(Named.class)).startsWith("UnsupportedOperationException"));
    }
}
