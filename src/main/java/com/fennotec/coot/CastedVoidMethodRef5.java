package com.fennotec.coot;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * A methodref with a new type that points to another methodref and will cast its arguments.
 * 
 *
 */
class CastedVoidMethodRef5<A1, A2, A3, A4, A5>
		extends CastedMethodRef
		implements
			VoidMethodRef5<A1, A2, A3, A4, A5> {

	/**
	 * Create a new methodRef that passes its calls on to the
	 * original one.
	 * 
	 * @param origMethodRef
	 * @param thisMethodInfo
	 */
	private CastedVoidMethodRef5(MethodRef origMethodRef, MethodInfo thisMethodInfo) {
		super(origMethodRef, thisMethodInfo);
	}

	/**
	 * Gives a ref of the requested type, wrapping the target only when its parameter types differ.
	 */
	static <A1, A2, A3, A4, A5> VoidMethodRef5<A1, A2, A3, A4, A5> get(MethodRef origMethodRef,
			ParameterizedType type) {
		assert (origMethodRef != null);
		assert (type != null);
		assert (CootUtilities.getRawType(type) == VoidMethodRef5.class);

		// Check to see if we can shortcut
		if (origMethodRef instanceof NativeMethodRef) {
			NativeMethodRef mr = (NativeMethodRef) origMethodRef;
			// A native ref is rebuilt from its address with the new type instead of being wrapped.
			return NativeVoidMethodRef5.get(mr.address, type);
		}

		// Unwraps one level so a cast does not stack on another cast.
		if (origMethodRef instanceof CastedMethodRef) {
			origMethodRef = ((CastedMethodRef) origMethodRef).origMethodRef;
		}

		// Do we need to wrap it, or is this new type exactly the same as the old one?
		MethodInfo methodInfo = new MethodInfo(Void.class, type.getActualTypeArguments());
		// On an exact match the target itself is returned; the unchecked cast rests on that match.
		return (methodInfo.equals(origMethodRef.getMethodInfo())) ? (VoidMethodRef5<A1, A2, A3, A4, A5>) origMethodRef
				: new CastedVoidMethodRef5<>(origMethodRef, methodInfo);
	}

	@Override
	public void call(A1 arg1, A2 arg2, A3 arg3, A4 arg4, A5 arg5) {
		// Lazy load MethodInfo
		if (origMethodInfo == null)
			origMethodInfo = origMethodRef.getMethodInfo();
		
		// Argument i is cast to the target's declared type pta[i-1], so arg1 uses pta[0].
		Type[] pta = origMethodInfo.genericParameterTypes;
		// A value-returning target is accepted too, and its result is dropped.
		if (origMethodRef instanceof VoidMethodRef5) {
			((VoidMethodRef5<Object, Object, Object, Object, Object>) origMethodRef).call(CootUtilities.cast(arg1, pta[0]),
					CootUtilities.cast(arg2, pta[1]), CootUtilities.cast(arg3, pta[2]), CootUtilities.cast(arg4, pta[3]), CootUtilities.cast(arg5, pta[4]));
		} else if (origMethodRef instanceof MethodRef5) {
			((MethodRef5<Object, Object, Object, Object, Object, Object>) origMethodRef).call(CootUtilities.cast(arg1, pta[0]),
					CootUtilities.cast(arg2, pta[1]), CootUtilities.cast(arg3, pta[2]), CootUtilities.cast(arg4, pta[3]), CootUtilities.cast(arg5, pta[4]));
		} else {
			throw new AssertionError("Not a MethodRef5: " + origMethodRef.getMethodInfo());
		}
	}

	@Override
	public MethodInfo getMethodInfo() {
		return thisMethodInfo;
	}

	@Override
	public AbstractContainer.CootPointer toNative() {
		return origMethodRef.toNative();
	}
}
