/*
 * Binds Java classes and interfaces to a native library through JNA, and converts between coot
 * data objects and native pointers in both directions. The constructor loads the library with
 * three pieces: the shared type mapper, a function mapper that applies renames, and an invocation
 * mapper for functions that take NativeClass arguments. Before either bind method registers or
 * loads the library, it gives each NativeClass parameter type a converter and an FFI struct type.
 * fromNative rebuilds AbstractData results from their declared generic type, and MemoryFunctions
 * exposes C allocation and copying.
 */
package com.fennotec.coot;

import com.fennotec.coot.AbstractContainer.CootPointer;
import com.fennotec.coot.AbstractContainer.JavaPointer;
import com.fennotec.coot.AbstractContainer.NativePointer;
import com.sun.jna.DefaultTypeMapper;
import com.sun.jna.FromNativeContext;
import com.sun.jna.Function;
import com.sun.jna.FunctionMapper;
import com.sun.jna.InvocationMapper;
import com.sun.jna.Library;
import com.sun.jna.MethodResultContext;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ToNativeContext;
import com.sun.jna.TypeConverter;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Helper class for interfacing with native stuff.
 */
public class NativeHelper {

  private NativeLibrary nativeLibrary;
 
  /**
   * Maps a Java method name to a C symbol name; a name with no entry is looked up unchanged. The
   * mapper reads this map at lookup time, so a rename only affects lookups made after it is added.
   */
  private Map<String, String> renames = new LinkedHashMap<>();
 
  /**
   * Builds the library options once; bindIndirect later hands the same options to
   * Native.loadLibrary, so both binding styles share these mappers.
   */
  private NativeHelper(String libraryName) {
    Map<String, Object> options = new HashMap<>();
    options.put(Library.OPTION_TYPE_MAPPER, COOT_TYPE_MAPPER);
    FunctionMapper functionMapper = new FunctionMapper() {
      @Override
      public String getFunctionName(NativeLibrary library, Method method) {
        return renames.getOrDefault(method.getName(), method.getName());
      }
    };
    options.put(Library.OPTION_FUNCTION_MAPPER, functionMapper);
    options.put(Library.OPTION_INVOCATION_MAPPER, new InvocationMapper() {
      @Override
      public InvocationHandler getInvocationHandler(NativeLibrary library, Method method) {
        // JNA passes a struct by value from an interface method only when the function is called
        // without that method, so methods with NativeClass parameters are called this way, and
        // their AbstractData results are converted here from the generic return type.
        if (Stream.of(method.getParameterTypes()).noneMatch(NativeClass.class::isAssignableFrom))
          return null;
        // The handler reuses this one Function, which is found by the renamed name when the
        // handler is created.
        Function function = library.getFunction(functionMapper.getFunctionName(library, method));
        // Invoking with Pointer.class and then calling fromNative lets the full generic return
        // type, such as a parameterized Container, choose the result class; any other result is
        // requested with the method's raw return type.
        return (proxy, m, args) -> AbstractData.class.isAssignableFrom(m.getReturnType())
          ? fromNative((Pointer) function.invoke(Pointer.class, args, library.getOptions()), m.getGenericReturnType())
          : function.invoke(m.getReturnType(), args, library.getOptions());
      }
    });

    nativeLibrary = NativeLibrary.getInstance(libraryName, options);
  }

  /**
   * Add a rename to the operation of getting functions by name.
   * @param javaName The name as used/called by Java.
   * @param cName The name as used/called by C.
   * For example, your C library has a function {@code wayland_data_center}, but you don't want to go
   * back and forth snakeCasing in Java, you'd add a rename javaName="waylandDataCenter", cName="wayland_data_center".
   */
  public void addRename(String javaName, String cName) {
    // A second rename for the same javaName replaces the first.
    renames.put(javaName, cName);
  }

  /**
   * Points container at the global variable named variableName. A non-empty container's current
   * native form must be a JavaPointer, and its size is carried over to the new pointer; an empty
   * container gets a NativePointer with no size given.
   */
  public void bindVariable(String variableName, AbstractContainer container) {
    // get the symbol’s address
    long rawPointer = Pointer.nativeValue(nativeLibrary.getGlobalVariableAddress(variableName));

    // create a pointer at that address
    CootPointer address;
    if (container.size() > 0)
      address = new JavaPointer(rawPointer, ((JavaPointer)container.toNative()).size, true);
    else
      address = new NativePointer(rawPointer);

    container.toNative(address, false);
  }

  /**
   * Converters for NativeClass parameters are registered first, so that they already exist when
   * Native.register binds the class's native methods.
   */
  public void bindDirect(Class<?> nativeInterface) {
    handleNativeClassParameters(nativeInterface);
    
    Native.register(nativeInterface, nativeLibrary);
  }

  @SuppressWarnings("unchecked")
  public <T> T bindIndirect(Class<T> nativeInterface) {
    handleNativeClassParameters(nativeInterface);

    return (T)Native.loadLibrary(
        nativeLibrary.getName().equals("<process>") ? Platform.C_LIBRARY_NAME : nativeLibrary.getName(),
        nativeInterface, nativeLibrary.getOptions());
  }

  @SuppressWarnings("unchecked")
  private void handleNativeClassParameters(Class<?> nativeInterface) {
    // Only parameter types of declared native methods, or of all methods of an interface, are
    // scanned. The stream is lazy and handles one element at a time, so a NativeClass type used in
    // several methods gets a converter only once: later occurrences find it already registered.
    // Each type needs a no-argument constructor, and any failure is rethrown unchecked.
    Stream.of(nativeInterface.getDeclaredMethods())
      .filter(m -> nativeInterface.isInterface() || (m.getModifiers() & Modifier.NATIVE) != 0)
        .flatMap(m -> Stream.of(m.getParameterTypes()))
        .filter(p -> NativeClass.class.isAssignableFrom(p))
        .map(p -> (Class<NativeClass>)p)
        .filter(p -> COOT_TYPE_MAPPER.getToNativeConverter(p) == null)
        .forEach(p -> {
          try {
            // The converter is an inner class, so a new instance of p, made with its no-argument
            // constructor, serves as its outer object.
            NativeClass.ToNativeConverter nc = p.newInstance().new ToNativeConverter();
            COOT_TYPE_MAPPER.addToNativeConverter(p, nc);
            // Structure.FFIType and its type map are not public, so the struct's FFI type is
            // stored for p through reflection.
            Class<?> ffiType = Class.forName(Structure.class.getName() + "$FFIType");
            Constructor<?> newFfiType = ffiType.getConstructor(Structure.class);
            Method storeTypeInfo = ffiType.getDeclaredMethod("storeTypeInfo", Class.class, ffiType);
            newFfiType.setAccessible(true);
            storeTypeInfo.setAccessible(true);
            // The FFI type is built from the converter's RawStructure and stored under p.
            storeTypeInfo.invoke(null, p, newFfiType.newInstance(nc.new RawStructure()));
          } catch (Exception e) {
            throw new RuntimeException(e);
          }
       });
  }

  /**
   * Set by the first call to get, before the attempt is made, so unbuffering is tried at most
   * once, whether or not it succeeds.
   */
  private static boolean unbufferedStdout = false;
  /**
   * Each call returns a new helper for libraryName; the first call also turns off buffering of the
   * C stdout stream.
   */
  public static NativeHelper get(String libraryName) {
    if (!unbufferedStdout) {
      unbufferedStdout = true;
      try {
        NativeLibrary library = NativeLibrary.getInstance(null);
        // stdout is a global FILE pointer, so the pointer stored at the variable's address is read
        // to get the stream itself.
        Pointer stdout = library.getGlobalVariableAddress("stdout").getPointer(0);
        // setbuf(stdout, NULL)
        library.getFunction("setbuf").invoke(new Object[] { stdout, null });
      } catch (Throwable t) {
        // A failure is only reported on stderr; the helper is still created.
        System.err.println("Unbuffering stdout failed: " + t.getMessage());
      }
    }
    return new NativeHelper(libraryName);
  }

  /**
   * Direct-mapped C memory functions from the process library, registered when this class is first
   * initialised. The public overloads assert that sizes are non-negative and pass raw addresses;
   * results are raw addresses, which are 0 when allocation fails, as in C.
   */
  static class MemoryFunctions {
    static {
      Native.register(MemoryFunctions.class, NativeLibrary.getInstance(null));
    }
    
    public static long calloc(long size) {
      assert size >= 0;
      // One element of size bytes gives size zero-filled bytes.
      return calloc(1, size);
    }
    public static long realloc(CootPointer ptr, long size) {
      assert size >= 0;
      // As in C, the returned address may differ from ptr and then replaces it.
      return realloc(Pointer.nativeValue(ptr), size);
    }
    public static void memcpy(CootPointer dest, CootPointer src, long n) {
      assert n >= 0;
      // As C memcpy requires, the regions must not overlap; the returned value is dropped.
      memcpy(Pointer.nativeValue(dest), Pointer.nativeValue(src), n);
    }
   
    private static native long calloc(long count, long size);
    private static native long realloc(long ptr, long size);
    private static native long memcpy(long dest, long src, long n);
  }



  /**
   * Shared by every NativeHelper and extended by handleNativeClassParameters, so a converter
   * registered while binding one library applies to all of them.
   */
  static final DefaultTypeMapper COOT_TYPE_MAPPER = new DefaultTypeMapper();
  static {
    COOT_TYPE_MAPPER.addTypeConverter(AbstractData.class, new TypeConverter() {
      @Override
      public Object fromNative(Object nativeValue, FromNativeContext context) {
        // The context is taken to be a method result, and that method's generic return type
        // chooses the Java class.
        return NativeHelper.fromNative((Pointer)nativeValue, ((MethodResultContext)context).getMethod().getGenericReturnType());
      }
      @Override
      public Object toNative(Object javaValue, ToNativeContext context) {
        // A null Java value is passed as a C NULL pointer.
        return (javaValue == null) ? null : ((AbstractData)javaValue).toNative();
      }
      @Override
      public Class<Pointer> nativeType() {
        return Pointer.class;
      }
    });
  }

  /**
   * Wraps a native pointer in the coot object named by javaType and keeps the type arguments that
   * Container and the method references need. For example, a declared IntContainer gives new
   * IntContainer(p), and MethodRef2<R, A, B> gives NativeMethodRef2.get(p, pt).
   */
  static AbstractData fromNative(Pointer nativeValue, Type javaType) {
    assert javaType != null;
    // A C NULL becomes null for every type.
    if (nativeValue == null)
      return null;
    
    Class<?> rawType = CootUtilities.getRawType(javaType);
    NativePointer p = new NativePointer(Pointer.nativeValue(nativeValue));


    // Only exact class matches are handled; a subclass of a listed class falls through to the
    // AssertionError at the end. A raw AbstractData type is read as a String8.
    if (AbstractContainer.class.isAssignableFrom(rawType))
      if (rawType == BooleanContainer.class)
	return new BooleanContainer(p);
      else if (rawType == String8.class)
	return new String8(p);

      else if (rawType == ShortContainer.class)
	return new ShortContainer(p);
      else if (rawType == IntContainer.class)
	return new IntContainer(p);
      else if (rawType == LongContainer.class)
	return new LongContainer(p);

      else if (rawType == FloatContainer.class)
	return new FloatContainer(p);
      else if (rawType == DoubleContainer.class)
	return new DoubleContainer(p);

      else if (rawType == Container.class)
	return new Container<ContainerElement>(Container.ElementType.get((ParameterizedType)javaType), p) {};
      else
        ;// unsupported AbstractContainer subclass here.

    else if (MethodRef.class.isAssignableFrom(rawType))
      if (rawType == VoidMethodRef0.class)
	return NativeVoidMethodRef0.get(p);
      else {
        // Every case here except VoidMethodRef0 needs the type arguments, so the declared type
        // must be parameterized.
        ParameterizedType pt = (ParameterizedType)javaType;
        if (rawType == VoidMethodRef1.class)
          return NativeVoidMethodRef1.get(p, pt);
        else if (rawType == VoidMethodRef2.class)
          return NativeVoidMethodRef2.get(p, pt);
        else if (rawType == VoidMethodRef3.class)
          return NativeVoidMethodRef3.get(p, pt);
        else if (rawType == VoidMethodRef4.class)
          return NativeVoidMethodRef4.get(p, pt);
        else if (rawType == VoidMethodRef5.class)
          return NativeVoidMethodRef5.get(p, pt);
        else if (rawType == VoidMethodRef6.class)
          return NativeVoidMethodRef6.get(p, pt);
        else if (rawType == VoidMethodRef7.class)
          return NativeVoidMethodRef7.get(p, pt);
        else if (rawType == VoidMethodRef8.class)
          return NativeVoidMethodRef8.get(p, pt);
        else if (rawType == VoidMethodRef9.class)
          return NativeVoidMethodRef9.get(p, pt);
        else if (rawType == VoidMethodRef10.class)
          return NativeVoidMethodRef10.get(p, pt);
        else if (rawType == VoidMethodRef11.class)
          return NativeVoidMethodRef11.get(p, pt);
        else if (rawType == MethodRef0.class)
          return NativeMethodRef0.get(p, pt);
        else if (rawType == MethodRef1.class)
          return NativeMethodRef1.get(p, pt);
        else if (rawType == MethodRef2.class)
          return NativeMethodRef2.get(p, pt);
        else if (rawType == MethodRef3.class)
          return NativeMethodRef3.get(p, pt);
        else if (rawType == MethodRef4.class)
          return NativeMethodRef4.get(p, pt);
        else if (rawType == MethodRef5.class)
          return NativeMethodRef5.get(p, pt);
        else if (rawType == MethodRef6.class)
          return NativeMethodRef6.get(p, pt);
        else if (rawType == MethodRef7.class)
          return NativeMethodRef7.get(p, pt);
        else if (rawType == MethodRef8.class)
          return NativeMethodRef8.get(p, pt);
        else if (rawType == MethodRef9.class)
          return NativeMethodRef9.get(p, pt);
        else if (rawType == MethodRef10.class)
          return NativeMethodRef10.get(p, pt);
        else if (rawType == MethodRef11.class)
          return NativeMethodRef11.get(p, pt);
      }
    else if (rawType == AbstractData.class)
      return new String8(p);

    throw new AssertionError("Unsupported ContainerElement: " + rawType.getSimpleName());
  }
}
