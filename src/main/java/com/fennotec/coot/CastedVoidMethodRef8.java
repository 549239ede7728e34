package com.fennotec.coot;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * A methodref with a new type that points to another methodref and will cast its arguments.
 * 
 *
 */
class CastedVoidMethodRef8<A1, A2, A3, A4, A5, A6, A7, A8>
		extends CastedMethodRef
		implements
			VoidMethodRef8<A1, A2, A3, A4, A5, A6, A7, A8> {

	/**
	 * Create a new methodRef that passes its calls on to the
	 * original one.
	 * 
	 * @param origMethodRef
	 * @param thisMethodInfo
	 */
	private CastedVoidMethodRef8(MethodRef origMethodRef, MethodInfo thisMethodInfo) {
		super(origMethodRef, thisMethodInfo);
	}

	/**
	 * Returns a ref of the requested type, wrapping the target only when the parameter types
	 * differ.
	 */
	static <A1, A2, A3, A4, A5, A6, A7, A8> VoidMethodRef8<A1, A2, A3, A4, A5, A6, A7, A8> get(MethodRef origMethodRef,
			ParameterizedType type) {
		assert (origMethodRef != null);
		assert (type != null);
		assert (CootUtilities.getRawType(type) == VoidMethodRef8.class);

		// Check to see if we can shortcut
		if (origMethodRef instanceof NativeMethodRef) {
			NativeMethodRef mr = (NativeMethodRef) origMethodRef;
			// A native ref is re-typed from its address rather than wrapped.
			return NativeVoidMethodRef8.get(mr.address, type);
		}

		// Unwraps one level so the new wrapper casts from the underlying ref, not through another
		// cast.
		if (origMethodRef instanceof CastedMethodRef) {
			origMethodRef = ((CastedMethodRef) origMethodRef).origMethodRef;
		}

		// Do we need to wrap it, or is this new type exactly the same as the old one?
		MethodInfo methodInfo = new MethodInfo(Void.class, type.getActualTypeArguments());
		// When the types match exactly, the target itself is returned; the unchecked cast rests on
		// that.
		return (methodInfo.equals(origMethodRef.getMethodInfo())) ? (VoidMethodRef8<A1, A2, A3, A4, A5, A6, A7, A8>) origMethodRef
				: new CastedVoidMethodRef8<>(origMethodRef, methodInfo);
	}

	@Override
	public void call(A1 arg1, A2 arg2, A3 arg3, A4 arg4, A5 arg5, A6 arg6, A7 arg7, A8 arg8) {
		// Lazy load MethodInfo
		if (origMethodInfo == null)
			origMethodInfo = origMethodRef.getMethodInfo();
		
		// Each argument is cast to the target's declared type, arg1 to pta[0] through arg8 to
		// pta[7].
		Type[] pta = origMethodInfo.genericParameterTypes;
		// A value-returning target is accepted too; its result is dropped.
		if (origMethodRef instanceof VoidMethodRef8) {
			((VoidMethodRef8<Object, Object, Object, Object, Object, Object, Object, Object>) origMethodRef).call(CootUtilities.cast(arg1, pta[0]),
					CootUtilities.cast(arg2, pta[1]), CootUtilities.cast(arg3, pta[2]), CootUtilities.cast(arg4, pta[3]), CootUtilities.cast(arg5, pta[4]), CootUtilities.cast(arg6, pta[5]), CootUtilities.cast(arg7, pta[6]), CootUtilities.cast(arg8, pta[7]));
		} else if (origMethodRef instanceof MethodRef8) {
			((MethodRef8<Object, Object, Object, Object, Object, Object, Object, Object, Object>) origMethodRef).call(CootUtilities.cast(arg1, pta[0]),
					CootUtilities.cast(arg2, pta[1]), CootUtilities.cast(arg3, pta[2]), CootUtilities.cast(arg4, pta[3]), CootUtilities.cast(arg5, pta[4]), CootUtilities.cast(arg6, pta[5]), CootUtilities.cast(arg7, pta[6]), CootUtilities.cast(arg8, pta[7]));
		} else {
			// Thrown even with assertions disabled, for a target of neither kind.
			throw new AssertionError("Not a MethodRef8: " + origMethodRef.getMethodInfo());
		}
	}

	@Override
	public MethodInfo getMethodInfo() {
		return thisMethodInfo;
	}

	@Override
	public AbstractContainer.CootPointer toNative() {
		// The native pointer is the target's own.
		return origMethodRef.toNative();
	}
}
