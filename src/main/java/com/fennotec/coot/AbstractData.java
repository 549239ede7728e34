/*
 * Contract for data that yields a native pointer and tracks native memory control, plus helpers
 * replacing null.
 */
package com.fennotec.coot;

public interface AbstractData extends ContainerElement {
	boolean isNativeControlled();

	void setNativeControlled(final boolean nativeControlled);

	AbstractContainer.CootPointer toNative();

	static AbstractData nnc(final AbstractData orig) {
		// A null argument becomes the shared NULL_ABSTRACT_DATA placeholder.
		return orig == null ? AbstractContainer.NULL_ABSTRACT_DATA : orig;
	}

	static Container<AbstractData> nnc(final Container<AbstractData> orig) {
		return Container.nnc(new TypeInfo<Container<AbstractData>>() {
		}, orig);
	}
}
