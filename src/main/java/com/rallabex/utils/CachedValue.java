/*
 * Builds a value lazily through an Initializer on the first getValue and keeps it until reset
 * clears it. A null result is not cached, so initialize runs again on the next call.
 */
package com.rallabex.utils;

public class CachedValue<T>
{
    public interface Initializer<E>
    {
        E initialize();

        E reset(E oldValue);
    }

    private final Initializer<T> mInitializer;
    private T mValue;

    public CachedValue(Initializer<T> initializer)
    {
        mInitializer = initializer;
    }

    public T getValue()
    {
        if (mValue == null)
        {
            mValue = mInitializer.initialize();
        }

        return mValue;
    }

    public void reset()
    {
        mValue = null;
    }

    public void setValue(T value)
    {
        // Stores whatever Initializer.reset returns for the argument, not the argument itself.
        mValue = mInitializer.reset(value);
    }
}
