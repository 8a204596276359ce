// Host stand-in: Fresco 0.10.0 uses this interface, which SDK 35 (Robolectric's android-all) no longer has.
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
