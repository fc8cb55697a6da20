package de.lorvanix.wsesportapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import org.junit.Test;

/** The checked-in R classes keep their numeric ids: the resources aapt links carry exactly those values. */
public class FixedResourceIdsTest {

    @Test
    public void checkedInIdsMatchTheLinkedResources() throws Exception {
        for (Class<?> fixed : new Class<?>[] {androidx.recyclerview.R.class, androidx.coordinatorlayout.R.class,
                de.evlator.player_library_api.R.class}) {
            for (Class<?> type : fixed.getDeclaredClasses()) {
                Class<?> linked = Class.forName(R.class.getName() + "$" + type.getSimpleName());
                for (Field field : type.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers())) continue;
                    String name = fixed.getName() + "." + type.getSimpleName() + "." + field.getName();
                    Object expected = field.get(null);
                    Object actual = linked.getField(field.getName()).get(null);
                    if (expected instanceof int[]) {
                        assertArrayEquals(name, (int[]) expected, (int[]) actual);
                    } else {
                        assertEquals(name, expected, actual);
                    }
                }
            }
        }
    }
}
