package com.fennotec.coot;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ToNativeContext;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Abstract class for all user native classes which provide a C-like struct API.
 * Specialized subclasses should use the fields and methods of this class to represent user native classes/data.<br/>
 * In order to be able to copy and use those classes as function parameters and return values, the
 * constructor must be without any parameters to initialize the internal data.
 */

public abstract class NativeClass implements ContainerElement {
    // All fields which provide the c-like struct API.
    final List<AbstractContainer> fields = new LinkedList<>();

    // The parent container, if this class is embedded in another class.
    Container<?> parentContainer;

    // Lazily computed layout information.
    private int byteSize = -1;
    /**
     * -1, together with a null offsets array, means init() has not run yet. init() sets all three
     * values at once.
     */
    private int alignment = -1;
    private int[] offsets;

    /**
     * Creates a copy of the native data, represented by this class.<br/>
     * The data will be copied recursively.
     * @return The copy of this native class.
     */
    public <T extends NativeClass> T copy() {
        T copy;
        try {
            // A no-argument constructor is required. It must add the same fields in the same
            // order, because source and destination fields are paired by iteration below.
            copy = (T) getClass().newInstance();
        } catch(Exception ex) {
            // This shouldn't happen - never!
            // Otherwise this class has been designed badly.
            throw new RuntimeException(ex);
        }

        // Copy all fields of this object to the new object.
        List<AbstractContainer> srcFields = fields;
        List<AbstractContainer> destFields = copy.fields;
        assert srcFields.size() == destFields.size();

        // Check if this is a pseudo union (a single field backed by native data, while all other
        // declared fields reference the same data).
        boolean isNativeUnion = copy.fields.size() == 1
            && copy.fields.get(0).getImpl() instanceof AbstractContainer.NativeDataCommon;

        Iterator<AbstractContainer> srcItr = srcFields.iterator();
        Iterator<AbstractContainer> destItr = destFields.iterator();
        AbstractContainer srcCur;
        while(srcItr.hasNext()) {
            srcCur = srcItr.next();
            AbstractContainer destCur = destItr.next();

            // fieldSize(false) is used as the number of indices to copy. In a pseudo union, the
            // size of the whole native data is used instead.
            int size = isNativeUnion ?
                ((AbstractContainer.NativeDataCommon) destCur.getImpl()).size() :
                ((AbstractContainer.StructFieldViewCommon) destCur.getImpl()).fieldSize(false);

            // Container is tested last, so a primitive container type that is also a Container
            // still takes its own branch.
            if(srcCur instanceof BooleanContainer) {
                BooleanContainer src = (BooleanContainer) srcCur;
                BooleanContainer dest = (BooleanContainer) destCur;
                for(int i = size - 1; i >= 0; i--) {
                    dest.set(i, src.get(i));
                }
            } else if(srcCur instanceof String8) {
                String8 src = (String8) srcCur;
                String8 dest = (String8) destCur;
                for(int i = size - 1; i >= 0; i--) {
                    dest.set(i, src.get(i));
                }
            } else if(srcCur instanceof ShortContainer) {
                ShortContainer src = (ShortContainer) srcCur;
                ShortContainer dest = (ShortContainer) destCur;
                for(int i = size - 1; i >= 0; i--) {
                    dest.set(i, src.get(i));
                }
            } else if(srcCur instanceof IntContainer) {
                IntContainer src = (IntContainer) srcCur;
                IntContainer dest = (IntContainer) destCur;
                for(int i = size - 1; i >= 0; i--) {
                    dest.set(i, src.get(i));
                }
            } else if(srcCur instanceof LongContainer) {
                LongContainer src = (LongContainer) srcCur;
                LongContainer dest = (LongContainer) destCur;
                for(int i = size - 1; i >= 0; i--) {
                    dest.set(i, src.get(i));
                }
            } else if(srcCur instanceof FloatContainer) {
                FloatContainer src = (FloatContainer) srcCur;
                FloatContainer dest = (FloatContainer) destCur;
                for(int i = size - 1; i >= 0; i--) {
                    dest.set(i, src.get(i));
                }
            } else if(srcCur instanceof DoubleContainer) {
                DoubleContainer src = (DoubleContainer) srcCur;
                DoubleContainer dest = (DoubleContainer) destCur;
                for(int i = size - 1; i >= 0; i--) {
                    dest.set(i, src.get(i));
                }
            } else if(srcCur instanceof Container) {
                Container<ContainerElement> src = (Container<ContainerElement>) srcCur;
                Container<ContainerElement> dest = (Container<ContainerElement>) destCur;
                for(int i = size - 1; i >= 0; i--) {
                    ContainerElement e = (ContainerElement) src.get(i);
                    // Nested NativeClass elements are deep copied. Any other element is stored by
                    // reference, so the copy shares it.
                    if(e instanceof NativeClass)
                        e = ((NativeClass)e).copy();

                    dest.set(i, e);
                }
            } else {
                // This should never happen!
                // If this occured, the base type can't be handled by this method.
                @SuppressWarnings("unchecked")
                Class<? extends AbstractContainer> containerClass = srcCur.getClass();
                if(containerClass.getSuperclass() != null)
                    containerClass = (Class<? extends AbstractContainer>) containerClass.getSuperclass();

                throw new AssertionError("Unknown container: " + containerClass.getSimpleName());
            }
        }
        return copy;
    }

    /**
     * Adds the given field to the struct.<br/>
     * If this method is used (by subclasses), alignment, byteSize and offsets are calculated automatically.
     * @param field The field which will be added.
     */
    void addField(AbstractContainer field) {
        assert field != null : "field == null";

        fields.add(field);
    }

    /**
     * The size of the data, represented by this class.
     * @return The byte size of the data, represented by this class.
     */
    int byteSize() {
        if(byteSize == -1)
            init();

        return byteSize;
    }

    /**
     * Data type alignment of this class.
     * @return The data type alignment.
     */
    int alignment() {
        if(alignment == -1)
            init();

        return alignment;
    }

    /**
     * The byte offsets, relative to the address of this struct, for all fields.
     * @return The byte offsets for all fields.
     */
    int[] offsets() {
        if(offsets == null)
            init();

        return offsets;
    }

    /**
     * Creates the native data version of this class.
     * @return The native data.
     */
    AbstractContainer.CootPointer toNative() {
        // An embedded struct has no storage of its own. The parent is converted first, and the
        // pointer of the first field then marks the start of this struct. An empty fields list
        // throws here.
        if(parentContainer != null) {
            parentContainer.toNative();
            return fields.get(0).toNative();
        } else {
            AbstractContainer c = fields.get(0);
            if(c.getImpl() instanceof AbstractContainer.NativeDataCommon) {
                return c.toNative();
            } else {
                // A struct not backed by native data gets a fresh buffer of byteSize() bytes, and
                // the current field values are copied into it.
                AbstractContainer.CootPointer p = new AbstractContainer.JavaPointer(byteSize());
                toNative(p, true);
                return p;
            }
        }
    }

    /**
     * Maps the fields of this class to the given address.<br/>
     * The elements of child containers are not written when copying; they are kept and
     * restored afterwards.
     * @param address The address where to write the data.
     * @param copyData If true, arrays will be copied, otherwise only a reference is copied. If you
     * have any references (pointer types) in your struct, they won't be duplicated.
     */
    void toNative(AbstractContainer.CootPointer address, boolean copyData) {
        assert parentContainer == null : "Already in a container.";
        assert address != null : "address == null";
        assert Pointer.nativeValue(address) != 0 : "address == 0";

        // In a pseudo union only one field is registered. Every other declared field must also be
        // an AbstractContainer, and each is mapped onto the same address without copying its data.
        boolean isNativeUnion = fields.size() == 1
            && fields.get(0).getImpl() instanceof AbstractContainer.NativeDataCommon;
        if(isNativeUnion) {
            try {
                fields.get(0).toNative(address, copyData);
                // Map the other fields to the source data.
                for(Field f : getClass().getDeclaredFields()) {
                    f.setAccessible(true);
                    AbstractContainer curField = (AbstractContainer) f.get(this);
                    if(curField != fields.get(0))
                        curField.toNative(address, false);
                }
            } catch(Exception ex) {
                throw new RuntimeException(ex);
            }
        } else {
            // The offsets array must exist before any field is mapped.
            if(byteSize == -1)
                init();

            List<ContainerDataBackup> cdbs = new LinkedList<>();

            int offsetIndex = 0;
            for(AbstractContainer field : fields) {
                // Containers are mapped by reference. Their elements are saved and cleared first,
                // then set again only after every field has been mapped, so they are written at
                // the new address.
                if(copyData && field instanceof Container) {
                    cdbs.add(new ContainerDataBackup((Container<?>) field));
                    // offsetIndex advances in both branches, which keeps offsets aligned with the
                    // order of fields.
                    field.toNative(address.share(offsets[offsetIndex++]), false);
                } else {
                    field.toNative(address.share(offsets[offsetIndex++]), copyData);
                }
            }

            cdbs.forEach(cdb -> cdb.restore());
        }
    }

    /**
     * Initializes byteSize, alignment and the byte offsets of all fields.<br/>
     * Offsets are taken from FieldConfig annotations if present, otherwise they follow the natural
     * alignment of each field. Nested structs use their own alignment.
     */
    private void init() {
        Map<AbstractContainer, FieldConfig> fieldConfigMap = new LinkedHashMap<>();
        try {
            for(Field f : getClass().getDeclaredFields()) {
                FieldConfig fc = f.getAnnotation(FieldConfig.class);
                if(fc != null) {
                    f.setAccessible(true);
                    fieldConfigMap.put((AbstractContainer) f.get(this), fc);
                }
            }
        } catch(IllegalAccessException iae) {
            throw new RuntimeException(iae); // This shouldn't happen. Ever.
        }

        // Either no field carries a FieldConfig or every field does. Annotated offsets are used as
        // given, with no alignment padding, although maxAlignment is still derived from the field
        // types.
        assert fieldConfigMap.isEmpty() || fieldConfigMap.size() == fields.size();

        offsets = new int[fields.size()];
        int offsetsIndex = 0;

        int maxAlignment = 1;
        int currentOffset = 0;
        for(AbstractContainer field : fields) {
            int fieldAlignment;
            if(field instanceof BooleanContainer) {
                fieldAlignment = NativeInformation.BOOLEAN_ALIGN;
            } else if(field instanceof String8) {
                fieldAlignment = NativeInformation.BYTE_ALIGN;
            } else if(field instanceof ShortContainer) {
                fieldAlignment = NativeInformation.SHORT_ALIGN;
            } else if(field instanceof IntContainer) {
                fieldAlignment = NativeInformation.INT_ALIGN;
            } else if(field instanceof LongContainer) {
                fieldAlignment = NativeInformation.LONG_ALIGN;
            } else if(field instanceof FloatContainer) {
                fieldAlignment = NativeInformation.FLOAT_ALIGN;
            } else if(field instanceof DoubleContainer) {
                fieldAlignment = NativeInformation.DOUBLE_ALIGN;
            } else if(field instanceof Container) {
                // A nested struct aligns to its own alignment, which is read from the element
                // returned by get(). Any other element type is stored by pointer.
                ContainerElement e = ((Container<?>) field).get();
                if(e instanceof NativeClass) {
                    fieldAlignment = ((NativeClass) e).alignment();
                } else {
                    fieldAlignment = NativeInformation.POINTER_ALIGN;
                }
            } else {
                // This should never happen!
                // If this happens, this method must be updated as well.
                throw new RuntimeException("Unknown type: " + field.getClass().getSimpleName());
            }

            maxAlignment = Integer.max(maxAlignment, fieldAlignment);
            // Rounds up to the next multiple of the alignment. For example, an offset of 5 with
            // alignment 4 gives (5 + 3) / 4 * 4 = 8.
            currentOffset = fieldConfigMap.isEmpty() ?
                ((currentOffset + fieldAlignment - 1) / fieldAlignment) * fieldAlignment :
                fieldConfigMap.get(field).offset();

            offsets[offsetsIndex++] = currentOffset;
            // fieldSize(true) is the byte size of the field, so currentOffset ends at the end of
            // this field.
            currentOffset += ((AbstractContainer.StructFieldViewCommon) field.getImpl()).fieldSize(true);
        }

        // Trailing padding makes the size a multiple of the largest alignment. For example, an int
        // then a byte gives offsets 0 and 4, an end of 5, and a byteSize of 8. With no fields,
        // byteSize is 0 and alignment is 1.
        byteSize = ((currentOffset + maxAlignment - 1) / maxAlignment) * maxAlignment;
        alignment = maxAlignment;
    }

    // +++++ Helpers for bit fields. +++++

    protected static boolean readUnsignedBitField(BooleanContainer fieldContainer, int bitFieldMask) {
        // The boolean is viewed as a byte, and any nonzero field value reads as true.
        return readUnsignedBitField(String8.from(fieldContainer), bitFieldMask) != 0;
    }

    protected static boolean writeUnsignedBitField(BooleanContainer fieldContainer, int bitFieldMask, boolean newValue) {
        // true is written as 1, so a one-bit mask is expected. The return value is the value read
        // back.
        return writeUnsignedBitField(String8.from(fieldContainer), bitFieldMask, (byte) (newValue ? 1 : 0)) != 0;
    }

    protected static byte readSignedBitField(String8 fieldContainer, int bitFieldMask) {
        // The mask must be one contiguous run of bits. The shift left moves the top bit of the
        // field to bit 31, and the arithmetic shift right then sign-extends it. For example, with
        // mask 0xF0 and byte 0xE0, the result is 0xE0000000 >> 28 = -2.
        int leadingZeros = Integer.numberOfLeadingZeros(bitFieldMask);
        int trailingZeros = Integer.numberOfTrailingZeros(bitFieldMask);
        return (byte) ((((fieldContainer.get() & bitFieldMask) << leadingZeros) >> (leadingZeros + trailingZeros)));
    }

    protected static byte readUnsignedBitField(String8 fieldContainer, int bitFieldMask) {
        int trailingZeros = Integer.numberOfTrailingZeros(bitFieldMask);
        // The field bits are moved down to bit 0 without a sign. For example, mask 0x30 and byte
        // 0x25 give 0x20 >>> 4 = 2.
        return (byte) ((fieldContainer.get() & bitFieldMask) >>> trailingZeros);
    }

    protected static byte writeSignedBitField(String8 fieldContainer, int bitFieldMask, byte newValue) {
        int trailingZeros = Integer.numberOfTrailingZeros(bitFieldMask);
        // Bits outside the mask are kept. The new value is shifted into place and masked, so its
        // excess high bits are dropped.
        fieldContainer.set((byte) ((fieldContainer.get() & ~bitFieldMask) | ((newValue << trailingZeros) & bitFieldMask)));
        // The read-back shows any truncation. For example, writing 3 into a 2-bit signed field
        // returns -1.
        return readSignedBitField(fieldContainer, bitFieldMask);
    }

    protected static byte writeUnsignedBitField(String8 fieldContainer, int bitFieldMask, byte newValue) {
        int trailingZeros = Integer.numberOfTrailingZeros(bitFieldMask);
        fieldContainer.set((byte) ((fieldContainer.get() & ~bitFieldMask) | ((newValue << trailingZeros) & bitFieldMask)));
        // For example, writing 5 into a 2-bit unsigned field stores and returns 1.
        return readUnsignedBitField(fieldContainer, bitFieldMask);
    }

    protected static short readSignedBitField(ShortContainer fieldContainer, int bitFieldMask) {
        int leadingZeros = Integer.numberOfLeadingZeros(bitFieldMask);
        int trailingZeros = Integer.numberOfTrailingZeros(bitFieldMask);
        // Same as the byte version. Short values are widened to int, so the shifts use 32-bit
        // counts.
        return (short) ((((fieldContainer.get() & bitFieldMask) << leadingZeros) >> (leadingZeros + trailingZeros)));
    }

    protected static short readUnsignedBitField(ShortContainer fieldContainer, int bitFieldMask) {
        int trailingZeros = Integer.numberOfTrailingZeros(bitFieldMask);
        return (short) ((fieldContainer.get() & bitFieldMask) >>> trailingZeros);
    }

    protected static short writeSignedBitField(ShortContainer fieldContainer, int bitFieldMask, short newValue) {
        int trailingZeros = Integer.numberOfTrailingZeros(bitFieldMask);
        fieldContainer.set((short) ((fieldContainer.get() & ~bitFieldMask) | ((newValue << trailingZeros) & bitFieldMask)));
        return readSignedBitField(fieldContainer, bitFieldMask);
    }

    protected static short writeUnsignedBitField(ShortContainer fieldContainer, int bitFieldMask, short newValue) {
        int trailingZeros = Integer.numberOfTrailingZeros(bitFieldMask);
        fieldContainer.set((short) ((fieldContainer.get() & ~bitFieldMask) | ((newValue << trailingZeros) & bitFieldMask)));
        return readUnsignedBitField(fieldContainer, bitFieldMask);
    }

    protected static int readSignedBitField(IntContainer fieldContainer, int bitFieldMask) {
        int leadingZeros = Integer.numberOfLeadingZeros(bitFieldMask);
        int trailingZeros = Integer.numberOfTrailingZeros(bitFieldMask);
        return (((fieldContainer.get() & bitFieldMask) << leadingZeros) >> (leadingZeros + trailingZeros));
    }

    protected static int readUnsignedBitField(IntContainer fieldContainer, int bitFieldMask) {
        int trailingZeros = Integer.numberOfTrailingZeros(bitFieldMask);
        return (fieldContainer.get() & bitFieldMask) >>> trailingZeros;
    }

    protected static int writeSignedBitField(IntContainer fieldContainer, int bitFieldMask, int newValue) {
        int trailingZeros = Integer.numberOfTrailingZeros(bitFieldMask);
        fieldContainer.set((fieldContainer.get() & ~bitFieldMask) | ((newValue << trailingZeros) & bitFieldMask));
        return readSignedBitField(fieldContainer, bitFieldMask);
    }

    protected static int writeUnsignedBitField(IntContainer fieldContainer, int bitFieldMask, int newValue) {
        int trailingZeros = Integer.numberOfTrailingZeros(bitFieldMask);
        fieldContainer.set((fieldContainer.get() & ~bitFieldMask) | ((newValue << trailingZeros) & bitFieldMask));
        return readUnsignedBitField(fieldContainer, bitFieldMask);
    }

    protected static long readSignedBitField(LongContainer fieldContainer, long bitFieldMask) {
        // Uses 64-bit counts, because the shifts here run on long values.
        int leadingZeros = Long.numberOfLeadingZeros(bitFieldMask);
        int trailingZeros = Long.numberOfTrailingZeros(bitFieldMask);
        return (((fieldContainer.get() & bitFieldMask) << leadingZeros) >> (leadingZeros + trailingZeros));
    }

    protected static long readUnsignedBitField(LongContainer fieldContainer, long bitFieldMask) {
        int trailingZeros = Long.numberOfTrailingZeros(bitFieldMask);
        return (fieldContainer.get() & bitFieldMask) >>> trailingZeros;
    }

    protected static long writeSignedBitField(LongContainer fieldContainer, long bitFieldMask, long newValue) {
        int trailingZeros = Long.numberOfTrailingZeros(bitFieldMask);
        fieldContainer.set((fieldContainer.get() & ~bitFieldMask) | ((newValue << trailingZeros) & bitFieldMask));
        return readSignedBitField(fieldContainer, bitFieldMask);
    }

    protected static long writeUnsignedBitField(LongContainer fieldContainer, long bitFieldMask, long newValue) {
        int trailingZeros = Long.numberOfTrailingZeros(bitFieldMask);
        fieldContainer.set((fieldContainer.get() & ~bitFieldMask) | ((newValue << trailingZeros) & bitFieldMask));
        return readUnsignedBitField(fieldContainer, bitFieldMask);
    }

    // +++++ Internal helper classes. +++++

    /*
     * Backs up the elements of a container and clears them, so the container can be
     * mapped to native memory without copying its elements. restore() writes the
     * backed up elements back afterwards.
     */
    private static class ContainerDataBackup {
        private final Container<ContainerElement> container;
        private final ContainerElement[] values;

        @SuppressWarnings("unchecked")
        ContainerDataBackup(Container<?> container) {
            assert container != null;
            assert container.getImpl() instanceof AbstractContainer.StructFieldViewCommon;

            this.container = (Container<ContainerElement>) container;
            // One slot for each index, counted by fieldSize(false).
            values = new ContainerElement[
                ((AbstractContainer.StructFieldViewCommon) container.getImpl()).fieldSize(false)];
            for(int i = 0; i < values.length; i++) {
                values[i] = this.container.get(i);
                // The slot is cleared so that mapping the container with copyData false does not
                // carry the old elements along.
                this.container.set(i, null);
            }
        }

        void restore() {
            for(int i = 0; i < values.length; i++)
                container.set(i, values[i]);
        }
    }

    /**
     * This class is used to perform a conversion to native types in JNA context.
     * In that way, a struct can be treated like a primitive data type.
     */
    class ToNativeConverter implements com.sun.jna.ToNativeConverter {
        /**
         * A simple helper class which provides a struct with unknown data size and content.
         */
        protected class RawStructure extends Structure implements Structure.ByValue {
            // The data of this struct.
            public byte[] data;

            protected RawStructure() {
                super();

                // The byte array is sized to byteSize() so that JNA passes a by-value struct of
                // exactly that size.
                data = new byte[NativeClass.this.byteSize()];
            }

            /**
             * A simple default implementation. Is this method overwritten by subclasses,
             * the struct field order may change!
             * But beware: Try to use only fundamental types when overwriting this method.
             * @return The fields of this struct.
             */
            @Override
            protected List<String> getFieldOrder() {
                // A single byte array field makes the JNA layout one block of raw bytes.
                return Arrays.asList("data");
            }
        }

        /**
         * Copies the data of this NativeClass instance in a RawStructure type.
         */
        @Override
        public Object toNative(Object value, ToNativeContext context) {
            NativeClass nc = (NativeClass) value;
            if(!(nc.fields.get(0).getImpl() instanceof AbstractContainer.NativeDataCommon))
                nc = nc.copy(); // If this class contains only native data, a copy is not necessary (as relevant data is not within this data type, but only a reference).
            RawStructure s = new RawStructure();
            // byteSize() bytes from the start of the native form are copied into data, and write()
            // then moves them into the memory of the structure.
            nc.toNative().read(0, s.data, 0, s.data.length);
            s.write();
            return s;
        }

        /**
         * Returns the type of this class.
         */
        @SuppressWarnings("unchecked")
        @Override
        public Class<? extends NativeClass> nativeType() {
            // The native type is the runtime class of the enclosing NativeClass instance.
            return (Class<? extends NativeClass>) NativeClass.this.getClass();
        }
    }
}
