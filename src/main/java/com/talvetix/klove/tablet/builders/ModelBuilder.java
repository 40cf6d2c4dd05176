package com.talvetix.klove.tablet.builders;

import org.json.JSONException;

/**
 * Definition of an interface to build Models from a String.
 */
public interface ModelBuilder<T>
{
    /**
     * Gets an object from a string
     * @param theString String for the model
     * @return Model represented by the string
     * @throws JSONException Thrown if the string cannot be parsed
     */
    public T build(final String theString) throws JSONException;
}
