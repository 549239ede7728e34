package com.fennotec.coot;

import static com.fennotec.coot.CootUtilities.getRawType;

import com.fennotec.coot.AbstractContainer.CootPointer;
import com.sun.jna.CallbackReference;
import com.sun.jna.Function;
import com.sun.jna.Pointer;

import java.lang.reflect.ParameterizedType;

/**
 * Gate to native methods with 2 arguments and one return value.
 * 
 * @param <R> Return type of method. Use {@link Void} if no return.
 * @param <A1> First argument type
 * @param <A2> Second argument type
 * 
 * @see NativeMethodRef
 */
class NativeMethodRef2<R, A1, A2>
	extends NativeMethodRef
	implements
		MethodRef2<R, A1, A2> {

	private NativeMethodRef2(CootPointer nativePointer, MethodInfo methodInfo) {
		super(nativePointer, methodInfo);
	}
	
	/**
	 * Reuses the MethodRef behind the address when its MethodInfo matches, otherwise wraps it
	 * through CastedMethodRef2; any exception yields a gate calling the address directly.
	 */
	static <R, A1, A2> MethodRef2<R, A1, A2> get(CootPointer address, ParameterizedType type) {
		assert(address != null);
		assert(Pointer.nativeValue(address) != 0);
		assert(type != null);
		assert(getRawType(type) == MethodRef2.class);

		// Type arguments are R, A1, A2, so the return type comes first.
		MethodInfo methodInfo = new MethodInfo(type.getActualTypeArguments());
		
		try {
			MethodRef orig = (MethodRef) CallbackReference.getCallback(MethodRef.class, address);
			return methodInfo.equals(orig.getMethodInfo()) ? (MethodRef2<R, A1, A2>) orig : CastedMethodRef2.get(orig, type);
			
		} catch (Exception e) {			
			// Also taken when the cast to MethodRef throws.
			return new NativeMethodRef2<>(address, methodInfo);
			
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public R call(A1 arg1, A2 arg2) {
		Function f = Function.getFunction(address);
		
		Object[] a = new Object[] {
				arg1 instanceof AbstractData ? ((AbstractData) arg1).toNative() : arg1,
				arg2 instanceof AbstractData ? ((AbstractData) arg2).toNative() : arg2,	
		};
		
		// JNA converts the result to rawReturnType; the cast to R is unchecked.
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
