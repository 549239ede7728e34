package com.fennotec.coot;

import static com.fennotec.coot.CootUtilities.getRawType;

import com.fennotec.coot.AbstractContainer.CootPointer;
import com.sun.jna.CallbackReference;
import com.sun.jna.Function;
import com.sun.jna.Pointer;

import java.lang.reflect.ParameterizedType;

/**
 * Gate to native methods with 4 arguments and one return value.
 * 
 * @param <R> Return type of method. Use {@link Void} if no return.
 * @param <A1> First argument type
 * @param <A2> Second argument type
 * @param <A3> Third argument type
 * @param <A4> Fourth argument type
 * 
 * @see NativeMethodRef
 */
class NativeMethodRef4<R, A1, A2, A3, A4>
	extends NativeMethodRef
	implements
		MethodRef4<R, A1, A2, A3, A4> {

	private NativeMethodRef4(CootPointer address, MethodInfo methodInfo) {
		super(address, methodInfo);
	}
	
	/**
	 * Reuses the MethodRef behind the address when its MethodInfo matches, otherwise wraps it
	 * through CastedMethodRef4; any exception yields a gate calling the address directly.
	 */
	static <R, A1, A2, A3, A4> MethodRef4<R, A1, A2, A3, A4> get(CootPointer address, ParameterizedType type) {
		assert(address != null);
		assert(Pointer.nativeValue(address) != 0);
		assert(type != null);
		assert(getRawType(type) == MethodRef4.class);
		
		// Type arguments are R, A1 … A4, so the return type comes first.
		MethodInfo methodInfo = new MethodInfo(type.getActualTypeArguments());

		try {
			MethodRef orig = (MethodRef) CallbackReference.getCallback(MethodRef.class, address);
			return methodInfo.equals(orig.getMethodInfo()) ? (MethodRef4<R, A1, A2, A3, A4>) orig : CastedMethodRef4.get(orig, type);
			
		} catch (Exception e) {			
			// Reached on any exception above, including one from CastedMethodRef4.get.
			return new NativeMethodRef4<>(address, methodInfo);
			
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public R call(A1 arg1, A2 arg2, A3 arg3, A4 arg4) {
		Function f = Function.getFunction(address);
		
		// AbstractData arguments go as toNative(); other values, null included, pass unchanged.
		Object[] a = new Object[] {
				arg1 instanceof AbstractData ? ((AbstractData) arg1).toNative() : arg1,
				arg2 instanceof AbstractData ? ((AbstractData) arg2).toNative() : arg2,
				arg3 instanceof AbstractData ? ((AbstractData) arg3).toNative() : arg3,
				arg4 instanceof AbstractData ? ((AbstractData) arg4).toNative() : arg4,
		};
		
		// The cast to R is unchecked; a mismatch shows up in the caller.
		return (R) f.invoke(methodInfo.rawReturnType, a);
	}

	@Override
	public MethodInfo getMethodInfo() {
		return methodInfo;
	}

	@Override
	public CootPointer toNative() {
		return address;
	}

}
