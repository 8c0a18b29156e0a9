// A small stand-in for the Android support library class of this name, written for this project:
// a set kept in a list, for a few elements.
package android.support.v4.util;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;

public class ArraySet<E> extends AbstractSet<E> {

    /**
     * Iteration is in insertion order; the library iterates in hash code order.
     */
    private final ArrayList<E> elements = new ArrayList<E>();

    // Adds the element unless an equal one is already there.
    @Override
    public boolean add(E element) {
        if (elements.contains(element)) {
            return false;
        }
        return elements.add(element);
    }

    @Override
    public Iterator<E> iterator() {
        return elements.iterator();
    }

    @Override
    public int size() {
        return elements.size();
    }
}
