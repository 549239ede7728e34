package com.fennotec.coot;

/**
 * A reference to a method that takes zero arguments and returns nothing.
 */
@FunctionalInterface
public interface VoidMethodRef0 extends MethodRef
{
  /**
   * Calls the method represented by this {@link VoidMethodRef0}.
   */
  void call();
  
  /**
   * @param data The data to return a {@link VoidMethodRef0} of.
   * @return A {@link VoidMethodRef0} representing the referenced method that was obtained from the
   * specified data or {@code null} if {@code data == null}.
   */
  static VoidMethodRef0 from( final AbstractData data )
  {
    if( data == null )
    {
      return null;
    }
    else
    {
      // Data that is already a method reference is adapted directly through CastedVoidMethodRef0.
      // Anything else is first turned into a native address with toNative and then passed to
      // NativeVoidMethodRef0.
      return data instanceof MethodRef ? CastedVoidMethodRef0.get( (MethodRef)data )
              : NativeVoidMethodRef0.get( data.toNative() );
    }
  }
  
  /**
   * @param address The address in native memory to obtain a {@link VoidMethodRef0} of.
   * @return A {@link VoidMethodRef0} representing the referenced method at the specified address
   * or {@code null} if {@code address == 0}.
   */
  static VoidMethodRef0 from( final long address )
  {
    return address == 0 ? null
            : NativeVoidMethodRef0.get( new AbstractContainer.NativePointer( address ) );
  }
}
