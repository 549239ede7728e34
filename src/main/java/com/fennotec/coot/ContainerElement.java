package com.fennotec.coot;

/**
 * Stuff that can fit in Containers.
 */
public interface ContainerElement {
}
