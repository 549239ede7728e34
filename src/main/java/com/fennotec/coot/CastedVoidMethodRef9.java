package com.fennotec.coot;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * A methodref with a new type that points to another methodref and will cast its arguments.
 * 
 *
 */
class CastedVoidMethodRef9<A1, A2, A3, A4, A5, A6, A7, A8, A9>
		extends CastedMethodRef
		implements
			VoidMethodRef9<A1, A2, A3, A4, A5, A6, A7, A8, A9> {

	/**
	 * Create a new methodRef that passes its calls on to the
	 * original one.
	 * 
	 * @param origMethodRef
	 * @param thisMethodInfo
	 */
	private CastedVoidMethodRef9(MethodRef origMethodRef, MethodInfo thisMethodInfo) {
		super(origMethodRef, thisMethodInfo);
	}

	/**
	 * Returns a ref of the requested type; the target is wrapped only when its parameter types
	 * differ.
	 */
	static <A1, A2, A3, A4, A5, A6, A7, A8, A9> VoidMethodRef9<A1, A2, A3, A4, A5, A6, A7, A8, A9> get(
			MethodRef origMethodRef, ParameterizedType type) {
		assert (origMethodRef != null);
		assert (type != null);
		assert (CootUtilities.getRawType(type) == VoidMethodRef9.class);

		// Check to see if we can shortcut
		if (origMethodRef instanceof NativeMethodRef) {
			NativeMethodRef mr = (NativeMethodRef) origMethodRef;
			// A native ref is re-typed straight from its address, so no wrapper is made.
			return NativeVoidMethodRef9.get(mr.address, type);
		}

		// Unwraps one level so the new wrapper casts from the underlying ref rather than from
		// another cast.
		if (origMethodRef instanceof CastedMethodRef) {
			origMethodRef = ((CastedMethodRef) origMethodRef).origMethodRef;
		}

		// Do we need to wrap it, or is this new type exactly the same as the old one?
		MethodInfo methodInfo = new MethodInfo(Void.class, type.getActualTypeArguments());
		// On an exact match the target is returned unchanged; the unchecked cast depends on that
		// match.
		return (methodInfo.equals(origMethodRef.getMethodInfo())) ? (VoidMethodRef9<A1, A2, A3, A4, A5, A6, A7, A8, A9>) origMethodRef
				: new CastedVoidMethodRef9<>(origMethodRef, methodInfo);
	}

	@Override
	public void call(A1 arg1, A2 arg2, A3 arg3, A4 arg4, A5 arg5, A6 arg6, A7 arg7, A8 arg8, A9 arg9) {
		// Lazy load MethodInfo
		if (origMethodInfo == null)
			origMethodInfo = origMethodRef.getMethodInfo();
		
		// Each argument is cast to the target's declared generic type, arg1 to pta[0] through arg9
		// to pta[8].
		Type[] pta = origMethodInfo.genericParameterTypes;
		// A value-returning target also works; its result is dropped.
		if (origMethodRef instanceof VoidMethodRef9) {
			((VoidMethodRef9<Object, Object, Object, Object, Object, Object, Object, Object, Object>) origMethodRef).call(
					CootUtilities.cast(arg1, pta[0]), CootUtilities.cast(arg2, pta[1]), CootUtilities.cast(arg3, pta[2]), CootUtilities.cast(arg4, pta[3]), CootUtilities.cast(arg5, pta[4]), CootUtilities.cast(arg6, pta[5]), CootUtilities.cast(arg7, pta[6]), CootUtilities.cast(arg8, pta[7]), CootUtilities.cast(arg9, pta[8]));
		} else if (origMethodRef instanceof MethodRef9) {
			((MethodRef9<Object, Object, Object, Object, Object, Object, Object, Object, Object, Object>) origMethodRef).call(
					CootUtilities.cast(arg1, pta[0]), CootUtilities.cast(arg2, pta[1]), CootUtilities.cast(arg3, pta[2]), CootUtilities.cast(arg4, pta[3]), CootUtilities.cast(arg5, pta[4]), CootUtilities.cast(arg6, pta[5]), CootUtilities.cast(arg7, pta[6]), CootUtilities.cast(arg8, pta[7]), CootUtilities.cast(arg9, pta[8]));
		} else {
			// Thrown even with assertions disabled, for a target of neither kind.
			throw new AssertionError("Not a MethodRef9: " + origMethodRef.getMethodInfo());
		}
	}

	@Override
	public MethodInfo getMethodInfo() {
		// Reports this wrapper's type, not the target's.
		return thisMethodInfo;
	}

	@Override
	public AbstractContainer.CootPointer toNative() {
		// The native pointer is the target's; the wrapper adds none.
		return origMethodRef.toNative();
	}
}
