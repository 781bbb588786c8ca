/*
 * Writes typed, numbered fields into an Android Parcel, each preceded by a header int that carries
 * the field id and the payload size. Fixed-size values write their size directly through
 * writeHeader. Variable-length values go through beginObjectHeader, which reserves a length slot,
 * and finishObjectHeader, which patches that slot once the payload is written. Each nullable
 * writer emits a zero-size header for a null value only when required is true; otherwise it writes
 * nothing for that field. beginHeader and endHeader wrap a whole object the same way, so each
 * beginHeader needs a matching endHeader that is given its return value.
 */
package parcel;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class SafeParcelWriter {
    // Packs the field id into the low 16 bits and the payload size into the high 16 bits.
    private static void writeHeader(Parcel parcel, int id, int size) {
        // Example: field 3 with size 4 gives 3 | 262144 = 262147. The size has to fit in 16 bits,
        // and the direct callers here only pass 0, 4 or 8.
        parcel.writeInt(id | (size << 16));
    }

    public static int beginHeader(Parcel parcel) {
        // Opens the outer object header with the fixed id 20293 and returns the payload start. The
        // caller must hand that value to endHeader after all fields are written.
        return beginObjectHeader(parcel, 20293);
    }

    public static void endHeader(Parcel parcel, int position) {
        // position must be the value beginHeader returned; any other value makes the length get
        // written over unrelated data.
        finishObjectHeader(parcel, position);
    }

    public static void writeBoolean(Parcel parcel, int fieldId, boolean value) {
        writeHeader(parcel, fieldId, 4);
        parcel.writeInt(value ? 1 : 0);
    }

    public static void writeBooleanObject(Parcel parcel, int fieldId, Boolean flag, boolean required) {
        // A header with size 0 marks the field as present but empty; writing nothing leaves the
        // field absent from the parcel.
        if (flag == null) {
            if (required) {
                writeHeader(parcel, fieldId, 0);
            }
            return;
        }
        writeHeader(parcel, fieldId, 4);
        parcel.writeInt(flag.booleanValue() ? 1 : 0);
    }

    public static void writeBundle(Parcel parcel, int id, Bundle value, boolean required) {
        if (value == null) {
            if (required) {
                writeHeader(parcel, id, 0);
                return;
            }
            return;
        }
        // A Bundle's encoded length is not known in advance, so it uses the placeholder-length
        // header instead of writeHeader.
        int size = beginObjectHeader(parcel, id);
        parcel.writeBundle(value);
        finishObjectHeader(parcel, size);
    }

    public static void writeDoubleObject(Parcel parcel, int fieldId, Double value, boolean required) {
        if (value == null) {
            if (required) {
                writeHeader(parcel, fieldId, 0);
            }
            return;
        }
        writeHeader(parcel, fieldId, 8);
        parcel.writeDouble(value.doubleValue());
    }

    public static void writeFloat(Parcel parcel, int fieldId, float value) {
        writeHeader(parcel, fieldId, 4);
        parcel.writeFloat(value);
    }

    public static void writeFloatObject(Parcel parcel, int fieldId, Float value, boolean required) {
        if (value == null) {
            if (required) {
                writeHeader(parcel, fieldId, 0);
            }
            return;
        }
        writeHeader(parcel, fieldId, 4);
        parcel.writeFloat(value.floatValue());
    }

    public static void writeBinder(Parcel parcel, int id, IBinder valueBinder, boolean required) {
        if (valueBinder == null) {
            if (required) {
                writeHeader(parcel, id, 0);
                return;
            }
            return;
        }
        int size = beginObjectHeader(parcel, id);
        parcel.writeStrongBinder(valueBinder);
        finishObjectHeader(parcel, size);
    }

    public static void writeInt(Parcel parcel, int fieldId, int value) {
        writeHeader(parcel, fieldId, 4);
        parcel.writeInt(value);
    }

    public static void writeIntArray(Parcel parcel, int fieldId, int[] value, boolean required) {
        if (value == null) {
            if (required) {
                writeHeader(parcel, fieldId, 0);
                return;
            }
            return;
        }
        int size = beginObjectHeader(parcel, fieldId);
        parcel.writeIntArray(value);
        finishObjectHeader(parcel, size);
    }

    public static void writeLong(Parcel parcel, int fieldId, long value) {
        writeHeader(parcel, fieldId, 8);
        parcel.writeLong(value);
    }

    public static void writeLongObject(Parcel parcel, int fieldId, Long value, boolean required) {
        if (value == null) {
            if (required) {
                writeHeader(parcel, fieldId, 0);
            }
            return;
        }
        writeHeader(parcel, fieldId, 8);
        parcel.writeLong(value.longValue());
    }

    public static void writeParcel(Parcel parcel, int id, Parcel valueParcel, boolean required) {
        if (valueParcel == null) {
            if (required) {
                writeHeader(parcel, id, 0);
                return;
            }
            return;
        }
        int size = beginObjectHeader(parcel, id);
        // Copies all of valueParcel from offset 0 to its dataSize, whatever its current data
        // position is.
        parcel.appendFrom(valueParcel, 0, valueParcel.dataSize());
        finishObjectHeader(parcel, size);
    }

    public static void writeParcelable(Parcel parcel, int id, Parcelable value, int parcelableFlags, boolean required) {
        if (value == null) {
            if (required) {
                writeHeader(parcel, id, 0);
                return;
            }
            return;
        }
        int size = beginObjectHeader(parcel, id);
        // The object writes itself straight after the header, and finishObjectHeader measures how
        // many bytes it produced.
        value.writeToParcel(parcel, parcelableFlags);
        finishObjectHeader(parcel, size);
    }

    public static void writeString(Parcel parcel, int id, String value, boolean required) {
        if (value == null) {
            if (required) {
                writeHeader(parcel, id, 0);
                return;
            }
            return;
        }
        int size = beginObjectHeader(parcel, id);
        parcel.writeString(value);
        finishObjectHeader(parcel, size);
    }

    public static void writeStringArray(Parcel parcel, int id, String[] value, boolean required) {
        if (value == null) {
            if (required) {
                writeHeader(parcel, id, 0);
                return;
            }
            return;
        }
        int size = beginObjectHeader(parcel, id);
        parcel.writeStringArray(value);
        finishObjectHeader(parcel, size);
    }

    public static void writeStringList(Parcel parcel, int id, List<String> value, boolean required) {
        if (value == null) {
            if (required) {
                writeHeader(parcel, id, 0);
                return;
            }
            return;
        }
        int size = beginObjectHeader(parcel, id);
        parcel.writeStringList(value);
        finishObjectHeader(parcel, size);
    }

    public static <T extends Parcelable> void writeParcelableArray(Parcel parcel, int id, T[] value, int parcelableFlags, boolean required) {
        if (value == null) {
            if (required) {
                writeHeader(parcel, id, 0);
                return;
            }
            return;
        }
        int size = beginObjectHeader(parcel, id);
        int size2 = value.length;
        // The element count comes first. A null element becomes a single int 0, so the reader can
        // keep nulls in their slots.
        parcel.writeInt(size2);
        for (T item : value) {
            if (item == null) {
                parcel.writeInt(0);
            } else {
                writeParcelableElement(parcel, item, parcelableFlags);
            }
        }
        finishObjectHeader(parcel, size);
    }

    public static <T extends Parcelable> void writeParcelableList(Parcel parcel, int id, List<T> value, boolean required) {
        if (value == null) {
            if (required) {
                writeHeader(parcel, id, 0);
                return;
            }
            return;
        }
        int size = beginObjectHeader(parcel, id);
        int size2 = value.size();
        parcel.writeInt(size2);
        for (int i = 0; i < size2; i++) {
            T element = value.get(i);
            if (element == null) {
                parcel.writeInt(0);
            } else {
                // Unlike the array variant, elements are always written with flags 0.
                writeParcelableElement(parcel, element, 0);
            }
        }
        finishObjectHeader(parcel, size);
    }

    // Writes the id with an extended-size marker and a placeholder length, returning the payload start.
    private static int beginObjectHeader(Parcel parcel, int id) {
        // OR with -65536 sets all 16 high bits, so the size field reads 0xFFFF, which signals that
        // the real length follows in the next int.
        parcel.writeInt(id | -65536);
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    // Goes back and fills in the placeholder length written by beginObjectHeader.
    private static void finishObjectHeader(Parcel parcel, int position) {
        int endPosition = parcel.dataPosition();
        // Example: a header at position 100 puts the placeholder at 104 and returns 108; a 12-byte
        // payload ends at 120, so 12 is written at 104 and the position goes back to 120.
        parcel.setDataPosition(position - 4);
        parcel.writeInt(endPosition - position);
        parcel.setDataPosition(endPosition);
    }

    private static <T extends Parcelable> void writeParcelableElement(Parcel parcel, T element, int parcelableFlags) {
        int position = parcel.dataPosition();
        // The 1 is only a placeholder. It is replaced by the element's byte length, which does not
        // count this 4-byte prefix.
        parcel.writeInt(1);
        int dataPosition = parcel.dataPosition();
        element.writeToParcel(parcel, parcelableFlags);
        int endPosition = parcel.dataPosition();
        parcel.setDataPosition(position);
        parcel.writeInt(endPosition - dataPosition);
        parcel.setDataPosition(endPosition);
    }

    /**
     * Not instantiable; every method is static.
     */
    private SafeParcelWriter() {
    }
}
