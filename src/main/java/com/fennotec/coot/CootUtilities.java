/*
 * Static helpers for arrays and for converting values between runtime types. The array helpers
 * fill the leaves of a nested reference array from a factory, and join two or more non-empty
 * arrays of one element type into a new array. The public cast and the two-argument cast both
 * delegate to the three-argument cast, which picks a branch from the target Type. Parameterized
 * targets and AbstractData subclasses are built by their own from factories, primitive and wrapper
 * targets use Java numeric casts, and Object[] passes through; anything else throws
 * AssertionError. getRawType reduces a Type to its Class, and printType renders a Type as text
 * with simple class names.
 */
package com.fennotec.coot;

import java.lang.reflect.Array;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Holds only static members and keeps no state of its own.
 */
public class CootUtilities {

    /**
     * Returns the final vararg, so last(a, b, c) yields c and last(1, 2) yields the boxed Integer
     * 2. The asserts need at least one argument; with assertions disabled, an empty call reads
     * values[-1] and throws ArrayIndexOutOfBoundsException.
     */
    public static Object last(Object ... values) {
        assert values != null;
        assert values.length > 0;

        return values[values.length - 1];
    }

    /**
     * Fills a nested reference array in place and returns the same array. Nesting is judged from
     * element 0 only: if it is itself an Object[], every element of this level is recursed into;
     * otherwise every slot of this level is overwritten with a fresh factory.get() result. For
     * example, new Integer[2][3] has Integer[] rows, so each of the 2 rows gets 3 factory values.
     * A level whose element 0 is null or not an Object[] is treated as a leaf level.
     */
    public static<T> T fillMultiArray(T array, Supplier<Object> factory) {
        assert array != null;
        assert array instanceof Object[];
        assert factory != null;

        Object[] oa = (Object[]) array;
        // An empty level is left untouched and returned as is.
        if (oa.length > 0) {
            if (oa[0] instanceof Object[]) {
                for (Object o : oa) {
                    // Each element is cast to Object[] in the recursive call, so every element of
                    // a level whose first element is an array must also be a non-null array.
                    fillMultiArray(o, factory);
                }

                // Returning here keeps the leaf loop below from overwriting the inner arrays just
                // filled.
                return array;
            }

            for (int i = 0; i < oa.length; i++) {
                // The stored object is whatever factory.get() returns, so a factory that returns
                // one shared instance puts that same instance in every slot.
                oa[i] = factory.get();
            }
        }

        return array;
    }

    /**
     * Allocates one array sized to the sum of the input lengths and copies each input directly
     * after the previous one. For example, concat({1, 2}, {3}) makes a 3-element array, copies at
     * offset 0 and then at offset 2, and gives {1, 2, 3}.
     */
    public static byte[] concat(byte[] ... baa) {
        assert baa != null;
        assert baa.length >= 2;
        // The asserts require at least two inputs, none null or empty, and they run only with
        // assertions enabled; otherwise a null input throws NullPointerException while the lengths
        // are summed.
        assert Stream.of(baa).allMatch(ba -> (ba != null) && (ba.length > 0));

        byte[] ret = new byte[Stream.of(baa).mapToInt(ba -> ba.length).sum()];
        int offset = 0;

        for (byte[] ba : baa) {
            System.arraycopy(ba, 0, ret, offset, ba.length);

            // offset always equals the number of elements already copied, which is the start index
            // for the next input.
            offset += ba.length;
        }

        return ret;
    }

    /**
     * Uses the same copy scheme as the byte[] overload, for short elements.
     */
    public static short[] concat(short[] ... saa) {
        assert saa != null;
        assert saa.length >= 2;
        assert Stream.of(saa).allMatch(sa -> (sa != null) && (sa.length > 0));

        short[] ret = new short[Stream.of(saa).mapToInt(sa -> sa.length).sum()];
        int offset = 0;

        for (short[] sa : saa) {
            System.arraycopy(sa, 0, ret, offset, sa.length);

            offset += sa.length;
        }

        return ret;
    }

    /**
     * Uses the same copy scheme as the byte[] overload, for int elements.
     */
    public static int[] concat(int[] ... iaa) {
        assert iaa != null;
        assert iaa.length >= 2;
        assert Stream.of(iaa).allMatch(ia -> (ia != null) && (ia.length > 0));

        int[] ret = new int[Stream.of(iaa).mapToInt(ia -> ia.length).sum()];
        int offset = 0;

        for (int[] ia : iaa) {
            System.arraycopy(ia, 0, ret, offset, ia.length);

            offset += ia.length;
        }

        return ret;
    }

    /**
     * The result's component type is the runtime component type of taa[0], not the declared T.
     * Every element of every array must be assignable to that type, or arraycopy throws
     * ArrayStoreException. Passing a String[] and then an Integer[] as Object[] fails this way.
     */
    public static<T> T[] concat(T[] ... taa) {
        assert taa != null;
        assert taa.length >= 2;
        assert Stream.of(taa).allMatch(ta -> (ta != null) && (ta.length > 0));

        Object[] ret = (Object[]) Array.newInstance(taa[0].getClass().getComponentType(), Stream.of(taa).mapToInt(ta -> ta.length).sum());

        int offset = 0;

        for (T[] ta : taa) {
            System.arraycopy(ta, 0, ret, offset, ta.length);

            offset += ta.length;
        }

        // This unchecked cast holds because ret was created with the runtime component type of
        // taa[0].
        return (T[]) ret;
    }

    /**
     * Takes the target type from typeInfoTo.getType() and passes the TypeInfo itself along, so the
     * parameterized factories receive the caller's instance rather than a synthesized one. The
     * result is cast to T unchecked, so a mismatch surfaces only where the caller uses the value.
     */
    public static<T> T cast(Object from, TypeInfo<T> typeInfoTo) {
        assert typeInfoTo != null;

        return (T) cast(from, typeInfoTo, typeInfoTo.getType());
    }

    /**
     * A ParameterizedType yields its raw type, so List<String> gives List. Any other Type is cast
     * directly, which throws ClassCastException for type variables, wildcards and generic array
     * types.
     */
    static Class<?> getRawType(Type type) {
        assert type != null;

        return (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
    }

    /**
     * Recurses into type arguments, so Map<String, List<Integer>> prints as "Map<String,
     * List<Integer>>". Types that are neither parameterized nor a Class fall back to
     * getTypeName().
     */
    static String printType(Type type) {
        if (type instanceof ParameterizedType) {
            ParameterizedType pt = (ParameterizedType) type;

            return printType(pt.getRawType()) + "<" + Stream.of(pt.getActualTypeArguments()).map(arg -> printType(arg)).collect(Collectors.joining(", ")) + ">";
        }

        if (type instanceof Class<?>) {
            return ((Class<?>) type).getSimpleName();
        }

        return type.getTypeName();
    }

    /**
     * Converts by Type alone and passes a null TypeInfo, so the three-argument cast synthesizes
     * one if the target is parameterized.
     */
    static Object cast(Object from, Type typeTo) {
        assert typeTo != null;

        return cast(from, null, typeTo);
    }

    /**
     * Branches run in this order: parameterized targets, then plain AbstractData subclasses, then
     * primitive and wrapper targets, then Object[]. Each parameterized target is either converted
     * or rejected before the later branches are reached, and an unmatched case throws
     * AssertionError naming both types. A null source returns null in the first two groups but
     * throws in the others.
     */
    @SuppressWarnings("unchecked")
    static Object cast(Object from, TypeInfo<?> typeInfoTo, Type typeTo) {
        assert typeTo != null;

        // Computed once, so both parameterized and plain targets are compared as a Class; for a
        // plain Class this is typeTo itself.
        Class<?> rawTo = getRawType(typeTo);

        if (typeTo instanceof ParameterizedType) {
            if (from == null) {
                return null;
            }

            if (typeInfoTo == null) {
                // When no TypeInfo was passed, this one reports typeTo, so the factories below
                // always receive the full parameterized type.
                typeInfoTo = new TypeInfo<Object>() {
                    @Override
                    Type getType() {
                        return typeTo;
                    }
                };
            }

            // Targets are matched by identity on the raw class, so a subclass of Container, or a
            // MethodRef subtype not listed below, reaches the AssertionError after the list.
            if (rawTo == Container.class) {
                if (from instanceof AbstractData) {
                    return Container.from((TypeInfo) typeInfoTo, (AbstractData) from);
                }
            } else if (MethodRef.class.isAssignableFrom(rawTo) && from instanceof AbstractData) {
                if (rawTo == MethodRef0.class) {
                    return MethodRef0.from((TypeInfo) typeInfoTo, (AbstractData) from);
                }

                if (rawTo == MethodRef1.class) {
                    return MethodRef1.from((TypeInfo) typeInfoTo, (AbstractData) from);
                }

                if (rawTo == MethodRef2.class) {
                    return MethodRef2.from((TypeInfo) typeInfoTo, (AbstractData) from);
                }

                if (rawTo == MethodRef3.class) {
                    return MethodRef3.from((TypeInfo) typeInfoTo, (AbstractData) from);
                }

                if (rawTo == MethodRef4.class) {
                    return MethodRef4.from((TypeInfo) typeInfoTo, (AbstractData) from);
                }

                if (rawTo == MethodRef5.class) {
                    return MethodRef5.from((TypeInfo) typeInfoTo, (AbstractData) from);
                }

                if (rawTo == MethodRef6.class) {
                    return MethodRef6.from((TypeInfo) typeInfoTo, (AbstractData) from);
                }

                if (rawTo == MethodRef7.class) {
                    return MethodRef7.from((TypeInfo) typeInfoTo, (AbstractData) from);
                }

                if (rawTo == MethodRef8.class) {
                    return MethodRef8.from((TypeInfo) typeInfoTo, (AbstractData) from);
                }

                if (rawTo == MethodRef9.class) {
                    return MethodRef9.from((TypeInfo) typeInfoTo, (AbstractData) from);
                }

                if (rawTo == MethodRef10.class) {
                    return MethodRef10.from((TypeInfo) typeInfoTo, (AbstractData) from);
                }

                if (rawTo == MethodRef11.class) {
                    return MethodRef11.from((TypeInfo) typeInfoTo, (AbstractData) from);
                }

                // Only the void variants numbered 1 and up are handled among parameterized
                // targets; VoidMethodRef0 is handled in the plain AbstractData branch instead.
                if (rawTo == VoidMethodRef1.class) {
                    return VoidMethodRef1.from((TypeInfo) typeInfoTo, (AbstractData) from);
                }

                if (rawTo == VoidMethodRef2.class) {
                    return VoidMethodRef2.from((TypeInfo) typeInfoTo, (AbstractData) from);
                }

                if (rawTo == VoidMethodRef3.class) {
                    return VoidMethodRef3.from((TypeInfo) typeInfoTo, (AbstractData) from);
                }

                if (rawTo == VoidMethodRef4.class) {
                    return VoidMethodRef4.from((TypeInfo) typeInfoTo, (AbstractData) from);
                }

                if (rawTo == VoidMethodRef5.class) {
                    return VoidMethodRef5.from((TypeInfo) typeInfoTo, (AbstractData) from);
                }

                if (rawTo == VoidMethodRef6.class) {
                    return VoidMethodRef6.from((TypeInfo) typeInfoTo, (AbstractData) from);
                }

                if (rawTo == VoidMethodRef7.class) {
                    return VoidMethodRef7.from((TypeInfo) typeInfoTo, (AbstractData) from);
                }

                if (rawTo == VoidMethodRef8.class) {
                    return VoidMethodRef8.from((TypeInfo) typeInfoTo, (AbstractData) from);
                }

                if (rawTo == VoidMethodRef9.class) {
                    return VoidMethodRef9.from((TypeInfo) typeInfoTo, (AbstractData) from);
                }

                if (rawTo == VoidMethodRef10.class) {
                    return VoidMethodRef10.from((TypeInfo) typeInfoTo, (AbstractData) from);
                }

                if (rawTo == VoidMethodRef11.class) {
                    return VoidMethodRef11.from((TypeInfo) typeInfoTo, (AbstractData) from);
                }
            }

            // from cannot be null here, since the null case returned above.
            throw new AssertionError("Missing cast: (" + typeTo + ")" + from.getClass());
        }

        // Handles plain, non-parameterized AbstractData targets; each factory here takes only the
        // source data and no TypeInfo.
        if (AbstractData.class.isAssignableFrom(rawTo)) {
            if (from == null) {
                return null;
            }

            if (rawTo == BooleanContainer.class) {
                if (from instanceof AbstractData) {
                    return BooleanContainer.from((AbstractData) from);
                }
            } else if (rawTo == String8.class) {
                if (from instanceof AbstractData) {
                    return String8.from((AbstractData) from);
                }
            } else if (rawTo == ShortContainer.class) {
                if (from instanceof AbstractData) {
                    return ShortContainer.from((AbstractData) from);
                }
            } else if (rawTo == IntContainer.class) {
                if (from instanceof AbstractData) {
                    return IntContainer.from((AbstractData) from);
                }
            } else if (rawTo == LongContainer.class) {
                if (from instanceof AbstractData) {
                    return LongContainer.from((AbstractData) from);
                }
            } else if (rawTo == FloatContainer.class) {
                if (from instanceof AbstractData) {
                    return FloatContainer.from((AbstractData) from);
                }
            } else if (rawTo == DoubleContainer.class) {
                if (from instanceof AbstractData) {
                    return DoubleContainer.from((AbstractData) from);
                }
            } else if (rawTo == VoidMethodRef0.class) {
                if (from instanceof AbstractData) {
                    return VoidMethodRef0.from((AbstractData) from);
                }
            } else if (rawTo == AbstractData.class) {
                if (from instanceof AbstractData) {
                    return from;
                }
            }

            // Reached when the target class is not listed above or the source is not AbstractData.
            throw new AssertionError("Missing cast: (" + rawTo + ")" + from.getClass());
        }

        // Wrapper and primitive targets share a branch because Integer.TYPE is int.class, and so
        // on. Each result is autoboxed, so an int target still yields an Integer object.
        if (rawTo == Boolean.class || rawTo == Boolean.TYPE) {
            if (from instanceof Boolean) {
                return ((Boolean) from).booleanValue();
            }

            if (from instanceof Byte) {
                return ((Byte) from).byteValue() != (byte) 0;
            }

            if (from instanceof Character) {
                return ((Character) from).charValue() != (char) 0;
            }

            if (from instanceof Short) {
                return ((Short) from).shortValue() != (short) 0;
            }

            if (from instanceof Integer) {
                return ((Integer) from).intValue() != 0;
            }

            if (from instanceof Long) {
                return ((Long) from).longValue() != 0L;
            }

            // Float NaN yields true because NaN != 0.0f, while -0.0f yields false because it
            // equals 0.0f.
            if (from instanceof Float) {
                return ((Float) from).floatValue() != 0.0f;
            }

            if (from instanceof Double) {
                return ((Double) from).doubleValue() != 0.0;
            }
        } else if (rawTo == Byte.class || rawTo == Byte.TYPE) {
            if (from instanceof Boolean) {
                return ((Boolean) from).booleanValue() == true ? (byte) 1 : (byte) 0;
            }

            if (from instanceof Byte) {
                return ((Byte) from).byteValue();
            }

            if (from instanceof Character) {
                return (byte) ((Character) from).charValue();
            }

            if (from instanceof Short) {
                return (byte) ((Short) from).shortValue();
            }

            if (from instanceof Integer) {
                return (byte) ((Integer) from).intValue();
            }

            if (from instanceof Long) {
                return (byte) ((Long) from).longValue();
            }

            if (from instanceof Float) {
                return (byte) ((Float) from).floatValue();
            }

            if (from instanceof Double) {
                return (byte) ((Double) from).doubleValue();
            }
        } else if (rawTo == Character.class || rawTo == Character.TYPE) {
            if (from instanceof Boolean) {
                return ((Boolean) from).booleanValue() == true ? (char) 1 : (char) 0;
            }

            if (from instanceof Byte) {
                return (char) ((Byte) from).byteValue();
            }

            if (from instanceof Character) {
                return ((Character) from).charValue();
            }

            if (from instanceof Short) {
                return (char) ((Short) from).shortValue();
            }

            if (from instanceof Integer) {
                return (char) ((Integer) from).intValue();
            }

            if (from instanceof Long) {
                return (char) ((Long) from).longValue();
            }

            if (from instanceof Float) {
                return (char) ((Float) from).floatValue();
            }

            if (from instanceof Double) {
                return (char) ((Double) from).doubleValue();
            }
        } else if (rawTo == Short.class || rawTo == Short.TYPE) {
            if (from instanceof Boolean) {
                return ((Boolean) from).booleanValue() == true ? (short) 1 : (short) 0;
            }

            if (from instanceof Byte) {
                return (short) ((Byte) from).byteValue();
            }

            if (from instanceof Character) {
                return (short) ((Character) from).charValue();
            }

            if (from instanceof Short) {
                return ((Short) from).shortValue();
            }

            if (from instanceof Integer) {
                return (short) ((Integer) from).intValue();
            }

            if (from instanceof Long) {
                return (short) ((Long) from).longValue();
            }

            if (from instanceof Float) {
                return (short) ((Float) from).floatValue();
            }

            if (from instanceof Double) {
                return (short) ((Double) from).doubleValue();
            }
        } else if (rawTo == Integer.class || rawTo == Integer.TYPE) {
            if (from instanceof Boolean) {
                return ((Boolean) from).booleanValue() == true ? 1 : 0;
            }

            if (from instanceof Byte) {
                return (int) ((Byte) from).byteValue();
            }

            if (from instanceof Character) {
                return (int) ((Character) from).charValue();
            }

            if (from instanceof Short) {
                return (int) ((Short) from).shortValue();
            }

            if (from instanceof Integer) {
                return ((Integer) from).intValue();
            }

            if (from instanceof Long) {
                // Keeps the low 32 bits, so 4294967297L (2^32 + 1) gives 1.
                return (int) ((Long) from).longValue();
            }

            if (from instanceof Float) {
                return (int) ((Float) from).floatValue();
            }

            if (from instanceof Double) {
                return (int) ((Double) from).doubleValue();
            }
        } else if (rawTo == Long.class || rawTo == Long.TYPE) {
            if (from instanceof Boolean) {
                return ((Boolean) from).booleanValue() == true ? 1L : 0L;
            }

            if (from instanceof Byte) {
                return (long) ((Byte) from).byteValue();
            }

            if (from instanceof Character) {
                return (long) ((Character) from).charValue();
            }

            if (from instanceof Short) {
                return (long) ((Short) from).shortValue();
            }

            if (from instanceof Integer) {
                return (long) ((Integer) from).intValue();
            }

            if (from instanceof Long) {
                return ((Long) from).longValue();
            }

            if (from instanceof Float) {
                return (long) ((Float) from).floatValue();
            }

            if (from instanceof Double) {
                return (long) ((Double) from).doubleValue();
            }
        } else if (rawTo == Float.class || rawTo == Float.TYPE) {
            if (from instanceof Boolean) {
                return ((Boolean) from).booleanValue() == true ? 1.0f : 0.0f;
            }

            if (from instanceof Byte) {
                return (float) ((Byte) from).byteValue();
            }

            if (from instanceof Character) {
                return (float) ((Character) from).charValue();
            }

            if (from instanceof Short) {
                return (float) ((Short) from).shortValue();
            }

            if (from instanceof Integer) {
                return (float) ((Integer) from).intValue();
            }

            if (from instanceof Long) {
                return (float) ((Long) from).longValue();
            }

            if (from instanceof Float) {
                return ((Float) from).floatValue();
            }

            if (from instanceof Double) {
                return (float) ((Double) from).doubleValue();
            }
        } else if (rawTo == Double.class || rawTo == Double.TYPE) {
            if (from instanceof Boolean) {
                return ((Boolean) from).booleanValue() == true ? 1.0 : 0.0;
            }

            if (from instanceof Byte) {
                return (double) ((Byte) from).byteValue();
            }

            if (from instanceof Character) {
                return (double) ((Character) from).charValue();
            }

            if (from instanceof Short) {
                return (double) ((Short) from).shortValue();
            }

            if (from instanceof Integer) {
                return (double) ((Integer) from).intValue();
            }

            if (from instanceof Long) {
                return (double) ((Long) from).longValue();
            }

            if (from instanceof Float) {
                return (double) ((Float) from).floatValue();
            }

            if (from instanceof Double) {
                return ((Double) from).doubleValue();
            }
        }

        // The comparison is exact, so a String[] target does not match. Any reference-array source
        // does match, so a String[] is returned as the same reference for an Object[] target.
        if (typeTo == Object[].class) {
            if (from instanceof Object[]) {
                return from;
            }
        }

        // Reached for a null source with a primitive or Object[] target, for a non-numeric source
        // such as a String, or for a target type that no branch above handles.
        throw new AssertionError("Missing cast: (" + rawTo + ")" + (from == null ? "null" : from.getClass()));
    }
}
