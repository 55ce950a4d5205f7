/*
 * Rebuilds a CloudMessage from a Parcel. createFromParcel reads the object header to get the end
 * position, walks the fields up to it, keeps the Intent from field 1, skips the rest, and calls
 * ensureAtEnd before building the message. If field 1 is absent, the message gets a null intent.
 */
package app.ipc;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.cloudmessaging.CloudMessage;

import parcelutil.ParcelReader;

public final class CloudMessageCreator
        implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int validateObjectHeader = ParcelReader.validateObjectHeader(parcel);
        Intent intent = null;
        while (parcel.dataPosition() < validateObjectHeader) {
            int readHeader = ParcelReader.readHeader(parcel);
            // Field 1 holds the intent; all other fields are skipped.
            if (ParcelReader.getFieldId(readHeader) != 1) {
                ParcelReader.skipUnknownField(parcel, readHeader);
            } else {
                // If field 1 occurs more than once, the last one read is kept.
                intent = ParcelReader.createParcelable(parcel, readHeader, Intent.CREATOR);
            }
        }
        ParcelReader.ensureAtEnd(parcel, validateObjectHeader);
        return new CloudMessage(intent);
    }

    @Override
    public final Object[] newArray(int i) {
        return new CloudMessage[i];
    }
}
