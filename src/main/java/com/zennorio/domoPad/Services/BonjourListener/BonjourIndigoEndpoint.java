/*
 * Holds a discovered Indigo server's name, host address and port as a Parcelable, so lists of
 * endpoints can travel in intent extras from the discovery service to its receiver.
 */
package com.zennorio.domoPad.Services.BonjourListener;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Represents an Indigo server resolved by Bonjour
 */
public class BonjourIndigoEndpoint implements Parcelable {
    public String IndigoServerName;
    public String IndigoHostAddress;
    public int IndigoHostPort;

    // Parcelable support
    public static final Creator<BonjourIndigoEndpoint> CREATOR = new Creator<BonjourIndigoEndpoint>() {
        public BonjourIndigoEndpoint createFromParcel(Parcel source) {
            return new BonjourIndigoEndpoint(source);
        }

        public BonjourIndigoEndpoint[] newArray(int size) {
            return new BonjourIndigoEndpoint[size];
        }
    };

    // Parcelable constructor usage
    public BonjourIndigoEndpoint(Parcel source) {
        // Reads fields in the same order writeToParcel writes them (name, address, port); changing
        // either order alone would mismatch values.
        IndigoServerName = source.readString();
        IndigoHostAddress = source.readString();
        IndigoHostPort = source.readInt();
    }

    public BonjourIndigoEndpoint() {
        // Empty constructor for normal usage
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(IndigoServerName);
        dest.writeString(IndigoHostAddress);
        dest.writeInt(IndigoHostPort);
    }
}
