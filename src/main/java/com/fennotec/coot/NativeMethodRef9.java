package com.fennotec.coot;

import static com.fennotec.coot.CootUtilities.getRawType;

import com.fennotec.coot.AbstractContainer.CootPointer;
import com.sun.jna.CallbackReference;
import com.sun.jna.Function;
import com.sun.jna.Pointer;

import java.lang.reflect.ParameterizedType;

/**
 * Gate to native methods with 9 arguments and one return value.
 * 
 * @param <R> Return type of method. Use {@link Void} if no return.
 * @param <A1> First argument type
 * @param <A2> Second argument type
 * @param <A3> Third argument type
 * @param <A4> Fourth argument type
 * @param <A5> Fifth argument type
 * @param <A6> Sixth argument type
 * @param <A7> Seventh argument type
 * @param <A8> Eighth argument type
 * @param <A9> Ninth argument type
 * 
 * @see NativeMethodRef
 */
class NativeMethodRef9<R, A1, A2, A3, A4, A5, A6, A7, A8, A9>
	extends NativeMethodRef
	implements
		MethodRef9<R, A1, A2, A3, A4, A5, A6, A7, A8, A9> {

	/**
	 * Only reached from get, after no usable MethodRef was found.
	 */
	private NativeMethodRef9(CootPointer address, MethodInfo methodInfo) {
		super(address, methodInfo);
	}
	
	/**
	 * Reuses the MethodRef behind the address when its MethodInfo matches, otherwise wraps it
	 * through CastedMethodRef9; any exception yields a gate calling the address directly.
	 */
	static <R, A1, A2, A3, A4, A5, A6, A7, A8, A9> MethodRef9<R, A1, A2, A3, A4, A5, A6, A7, A8, A9> get(CootPointer address, ParameterizedType type) {
		// Checked only with assertions enabled.
		assert(address != null);
		assert(Pointer.nativeValue(address) != 0);
		assert(type != null);
		assert(getRawType(type) == MethodRef9.class);
		
		// Type arguments are R, A1 … A9, so the return type comes first.
		MethodInfo methodInfo = new MethodInfo(type.getActualTypeArguments());
		
		try {
			MethodRef orig = (MethodRef) CallbackReference.getCallback(MethodRef.class, address);
			return methodInfo.equals(orig.getMethodInfo()) ? (MethodRef9<R, A1, A2, A3, A4, A5, A6, A7, A8, A9>) orig : CastedMethodRef9.get(orig, type);
			
		} catch (Exception e) {			
			// Reached on any exception above, including one from CastedMethodRef9.get.
			return new NativeMethodRef9<>(address, methodInfo);
			
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public R call(A1 arg1, A2 arg2, A3 arg3, A4 arg4, A5 arg5, A6 arg6,
			A7 arg7, A8 arg8, A9 arg9) {
		Function f = Function.getFunction(address);
		
		// AbstractData arguments go as toNative(); other values, null included, pass unchanged.
		Object[] a = new Object[] {
				arg1 instanceof AbstractData ? ((AbstractData) arg1).toNative() : arg1,
				arg2 instanceof AbstractData ? ((AbstractData) arg2).toNative() : arg2,
				arg3 instanceof AbstractData ? ((AbstractData) arg3).toNative() : arg3,
				arg4 instanceof AbstractData ? ((AbstractData) arg4).toNative() : arg4,
				arg5 instanceof AbstractData ? ((AbstractData) arg5).toNative() : arg5,
				arg6 instanceof AbstractData ? ((AbstractData) arg6).toNative() : arg6,
				arg7 instanceof AbstractData ? ((AbstractData) arg7).toNative() : arg7,
				arg8 instanceof AbstractData ? ((AbstractData) arg8).toNative() : arg8,
				arg9 instanceof AbstractData ? ((AbstractData) arg9).toNative() : arg9,	
		};
		
		// The cast to R is unchecked; a mismatch shows up in the caller.
		return (R) f.invoke(methodInfo.rawReturnType, a);
	}

	@Override
	public MethodInfo getMethodInfo() {
		return methodInfo;
	}

	/**
	 * Hands back the same address that was given to get.
	 */
	@Override
	public CootPointer toNative() {
		return address;
	}

}
