package com.fennotec.coot;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * A methodref with a new type that points to another methodref and will cast its arguments.
 * 
 *
 */
class CastedVoidMethodRef6<A1, A2, A3, A4, A5, A6>
		extends CastedMethodRef
		implements
			VoidMethodRef6<A1, A2, A3, A4, A5, A6> {

	/**
	 * Create a new methodRef that passes its calls on to the
	 * original one.
	 * 
	 * @param origMethodRef
	 * @param thisMethodInfo
	 */
	private CastedVoidMethodRef6(MethodRef origMethodRef, MethodInfo thisMethodInfo) {
		// Both refs are kept: calls go to the original, and thisMethodInfo is the type reported.
		super(origMethodRef, thisMethodInfo);
	}

	static <A1, A2, A3, A4, A5, A6> VoidMethodRef6<A1, A2, A3, A4, A5, A6> get(MethodRef origMethodRef,
			ParameterizedType type) {
		// Builds a ref of the requested type, wrapping only when the parameter types differ.
		assert (origMethodRef != null);
		assert (type != null);
		assert (CootUtilities.getRawType(type) == VoidMethodRef6.class);

		// Check to see if we can shortcut
		if (origMethodRef instanceof NativeMethodRef) {
			NativeMethodRef mr = (NativeMethodRef) origMethodRef;
			// A native ref is re-typed straight from its address, so no wrapper is made.
			return NativeVoidMethodRef6.get(mr.address, type);
		}

		// Unwraps one level so the new wrapper casts from the underlying ref.
		if (origMethodRef instanceof CastedMethodRef) {
			origMethodRef = ((CastedMethodRef) origMethodRef).origMethodRef;
		}

		// Do we need to wrap it, or is this new type exactly the same as the old one?
		MethodInfo methodInfo = new MethodInfo(Void.class, type.getActualTypeArguments());
		// On an exact match the target is returned unchanged; the unchecked cast relies on that.
		return (methodInfo.equals(origMethodRef.getMethodInfo())) ? (VoidMethodRef6<A1, A2, A3, A4, A5, A6>) origMethodRef
				: new CastedVoidMethodRef6<>(origMethodRef, methodInfo);
	}

	@Override
	public void call(A1 arg1, A2 arg2, A3 arg3, A4 arg4, A5 arg5, A6 arg6) {
		// Lazy load MethodInfo
		if (origMethodInfo == null)
			origMethodInfo = origMethodRef.getMethodInfo();
		
		// Each argument is cast to the target's declared type, so arg6 uses pta[5].
		Type[] pta = origMethodInfo.genericParameterTypes;
		// A target that returns a value also works; its result is dropped.
		if (origMethodRef instanceof VoidMethodRef6) {
			((VoidMethodRef6<Object, Object, Object, Object, Object, Object>) origMethodRef).call(CootUtilities.cast(arg1, pta[0]),
					CootUtilities.cast(arg2, pta[1]), CootUtilities.cast(arg3, pta[2]), CootUtilities.cast(arg4, pta[3]), CootUtilities.cast(arg5, pta[4]), CootUtilities.cast(arg6, pta[5]));
		} else if (origMethodRef instanceof MethodRef6) {
			((MethodRef6<Object, Object, Object, Object, Object, Object, Object>) origMethodRef).call(CootUtilities.cast(arg1, pta[0]),
					CootUtilities.cast(arg2, pta[1]), CootUtilities.cast(arg3, pta[2]), CootUtilities.cast(arg4, pta[3]), CootUtilities.cast(arg5, pta[4]), CootUtilities.cast(arg6, pta[5]));
		} else {
			throw new AssertionError("Not a MethodRef6: " + origMethodRef.getMethodInfo());
		}
	}

	@Override
	public MethodInfo getMethodInfo() {
		// Reports this wrapper's type, not the target's.
		return thisMethodInfo;
	}

	@Override
	public AbstractContainer.CootPointer toNative() {
		return origMethodRef.toNative();
	}
}
