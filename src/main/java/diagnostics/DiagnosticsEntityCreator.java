/*
 * Rebuilds a FavaDiagnosticsEntity from a parcel. Fields are tagged, so they may arrive in any
 * order, and any field that is absent keeps its default: 0, null or 0.
 */
package diagnostics;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.server.FavaDiagnosticsEntity;

import parcel.ParcelReader;

public final class DiagnosticsEntityCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel in) {
        int messageID = 0;
        String info = null;
        int code = 0;

        // The returned value marks where this object's data ends, and the loop reads field headers
        // until dataPosition reaches it.
        int size = ParcelReader.validateObjectHeader(in);
        while (in.dataPosition() < size) {
            int parcelableType = ParcelReader.readHeader(in);
            // Field ids 1, 2 and 3 map to messageID, info and code. Other ids are skipped, and a
            // repeated id overwrites the earlier value.
            switch (ParcelReader.getFieldId(parcelableType)) {
                case 1:
                    messageID = ParcelReader.readInt(in, parcelableType);
                    break;
                case 2:
                    info = ParcelReader.createString(in, parcelableType);
                    break;
                case 3:
                    code = ParcelReader.readInt(in, parcelableType);
                    break;
                default:
                    ParcelReader.skipUnknownField(in, parcelableType);
                    break;
            }
        }

        ParcelReader.ensureAtEnd(in, size);
        return new FavaDiagnosticsEntity(messageID, info, code);
    }

    @Override
    public final Object[] newArray(int size) {
        return new FavaDiagnosticsEntity[size];
    }
}
