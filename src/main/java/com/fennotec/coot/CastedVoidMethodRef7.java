package com.fennotec.coot;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * A methodref with a new type that points to another methodref and will cast its arguments.
 * 
 *
 */
class CastedVoidMethodRef7<A1, A2, A3, A4, A5, A6, A7>
		extends CastedMethodRef
		implements
			VoidMethodRef7<A1, A2, A3, A4, A5, A6, A7> {

	/**
	 * Create a new methodRef that passes its calls on to the
	 * original one.
	 * 
	 * @param origMethodRef
	 * @param thisMethodInfo
	 */
	private CastedVoidMethodRef7(MethodRef origMethodRef, MethodInfo thisMethodInfo) {
		super(origMethodRef, thisMethodInfo);
	}

	/**
	 * Returns a ref of the requested type; a new wrapper is made only when the types differ.
	 */
	static <A1, A2, A3, A4, A5, A6, A7> VoidMethodRef7<A1, A2, A3, A4, A5, A6, A7> get(MethodRef origMethodRef,
			ParameterizedType type) {
		assert (origMethodRef != null);
		assert (type != null);
		assert (CootUtilities.getRawType(type) == VoidMethodRef7.class);

		// Check to see if we can shortcut
		if (origMethodRef instanceof NativeMethodRef) {
			NativeMethodRef mr = (NativeMethodRef) origMethodRef;
			// A native ref is re-typed from its address and never wrapped.
			return NativeVoidMethodRef7.get(mr.address, type);
		}

		// Unwraps one level so the new wrapper does not cast through an older one.
		if (origMethodRef instanceof CastedMethodRef) {
			origMethodRef = ((CastedMethodRef) origMethodRef).origMethodRef;
		}

		// Do we need to wrap it, or is this new type exactly the same as the old one?
		MethodInfo methodInfo = new MethodInfo(Void.class, type.getActualTypeArguments());
		// When the types match exactly, the target is returned as is; the unchecked cast depends
		// on that.
		return (methodInfo.equals(origMethodRef.getMethodInfo())) ? (VoidMethodRef7<A1, A2, A3, A4, A5, A6, A7>) origMethodRef
				: new CastedVoidMethodRef7<>(origMethodRef, methodInfo);
	}

	@Override
	public void call(A1 arg1, A2 arg2, A3 arg3, A4 arg4, A5 arg5, A6 arg6, A7 arg7) {
		// Lazy load MethodInfo
		if (origMethodInfo == null)
			origMethodInfo = origMethodRef.getMethodInfo();
		
		// Each argument is cast to the target's declared generic type, arg1 to pta[0] through arg7
		// to pta[6].
		Type[] pta = origMethodInfo.genericParameterTypes;
		// A value-returning target is also accepted and its result dropped.
		if (origMethodRef instanceof VoidMethodRef7) {
			((VoidMethodRef7<Object, Object, Object, Object, Object, Object, Object>) origMethodRef).call(CootUtilities.cast(arg1, pta[0]),
					CootUtilities.cast(arg2, pta[1]), CootUtilities.cast(arg3, pta[2]), CootUtilities.cast(arg4, pta[3]), CootUtilities.cast(arg5, pta[4]), CootUtilities.cast(arg6, pta[5]), CootUtilities.cast(arg7, pta[6]));
		} else if (origMethodRef instanceof MethodRef7) {
			((MethodRef7<Object, Object, Object, Object, Object, Object, Object, Object>) origMethodRef).call(CootUtilities.cast(arg1, pta[0]),
					CootUtilities.cast(arg2, pta[1]), CootUtilities.cast(arg3, pta[2]), CootUtilities.cast(arg4, pta[3]), CootUtilities.cast(arg5, pta[4]), CootUtilities.cast(arg6, pta[5]), CootUtilities.cast(arg7, pta[6]));
		} else {
			throw new AssertionError("Not a MethodRef7: " + origMethodRef.getMethodInfo());
		}
	}

	@Override
	public MethodInfo getMethodInfo() {
		// This wrapper's type, not the target's.
		return thisMethodInfo;
	}

	@Override
	public AbstractContainer.CootPointer toNative() {
		// The native pointer is the target's; the wrapper adds none.
		return origMethodRef.toNative();
	}
}
