package com.fennotec.coot;

import static com.fennotec.coot.CootUtilities.getRawType;

import com.fennotec.coot.AbstractContainer.CootPointer;
import com.sun.jna.CallbackReference;
import com.sun.jna.Function;
import com.sun.jna.Pointer;

import java.lang.reflect.ParameterizedType;

/**
 * Gate to native methods with 3 arguments and one return value.
 * 
 * @param <R> Return type of method. Use {@link Void} if no return.
 * @param <A1> First argument type
 * @param <A2> Second argument type
 * @param <A3> Third argument type
 * 
 * @see NativeMethodRef
 */
class NativeMethodRef3<R, A1, A2, A3>
	extends NativeMethodRef
	implements
		MethodRef3<R, A1, A2, A3> {

	private NativeMethodRef3(CootPointer address, MethodInfo methodInfo) {
		super(address, methodInfo);
	}
	
	/**
	 * Reuses the MethodRef behind the address when its MethodInfo matches, otherwise wraps it
	 * through CastedMethodRef3; any exception yields a gate calling the address directly.
	 */
	static <R, A1, A2, A3> MethodRef3<R, A1, A2, A3> get(CootPointer address, ParameterizedType type) {
		assert(address != null);
		assert(Pointer.nativeValue(address) != 0);
		assert(type != null);
		assert(getRawType(type) == MethodRef3.class);
		
		// Type arguments are R, A1, A2, A3, so the return type comes first.
		MethodInfo methodInfo = new MethodInfo(type.getActualTypeArguments());

		try {
			MethodRef orig = (MethodRef) CallbackReference.getCallback(MethodRef.class, address);
			return methodInfo.equals(orig.getMethodInfo()) ? (MethodRef3<R, A1, A2, A3>) orig : CastedMethodRef3.get(orig, type);
			
		} catch (Exception e) {			
			// Reached on any exception above, including one from CastedMethodRef3.get.
			return new NativeMethodRef3<>(address, methodInfo);
			
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public R call(A1 arg1, A2 arg2, A3 arg3) {
		Function f = Function.getFunction(address);
		
		// AbstractData arguments go as toNative(); other values, null included, pass unchanged.
		Object[] a = new Object[] {
				arg1 instanceof AbstractData ? ((AbstractData) arg1).toNative() : arg1,
				arg2 instanceof AbstractData ? ((AbstractData) arg2).toNative() : arg2,
				arg3 instanceof AbstractData ? ((AbstractData) arg3).toNative() : arg3,	
		};
		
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
