/*
 * An Error that carries any data object and a nonzero int value, which is 1 when omitted or when 0
 * is given.
 */
package com.fennotec.coot;

public class DataBasedException extends Error {
    private static final long serialVersionUID = 1;

    public final Object data;
    public final int value;

    public DataBasedException(Object data) {
        this.data = data;
        this.value = 1;
    }

    public DataBasedException(Object data, int value) {
        this.data = data;
        // a value of 0 is stored as 1
        this.value = value == 0 ? 1 : value;
    }
}
