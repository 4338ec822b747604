/*
 * Carries one vote record (num, vote, name, point) across process boundaries by writing the four
 * values into a Parcel and reading them back in the same order.
 */
package com.ixleren.fanpoint.openapi.service;

import android.os.Parcel;
import android.os.Parcelable;

import lombok.Data;

@Data
public class VoteInfo implements Parcelable {
    private long num = 0;
    private long vote = 0;
    private String name = "";
    private long point = 0;

    public VoteInfo() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one order without the
     * other misaligns every later field.
     */
    public VoteInfo(Parcel in) {
        num = in.readLong();
        vote = in.readLong();
        name = in.readString();
        point = in.readLong();
    }

    public static final Creator<VoteInfo> CREATOR = new Creator<VoteInfo>() {
        @Override
        public VoteInfo createFromParcel(Parcel in) {
            return new VoteInfo(in);
        }

        @Override
        public VoteInfo[] newArray(int size) {
            return new VoteInfo[size];
        }
    };

    /**
     * Numbers are not checked; only a null name, from a Lombok setter or an unparcelled null
     * string, fails.
     */
    public boolean isValid() {
        return name != null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(num);
        dest.writeLong(vote);
        dest.writeString(name);
        dest.writeLong(point);
    }
}
