/*
 * A single analytics event: a name pn, a JSON payload string pv and a creation time in epoch
 * seconds. It is Parcelable so that EventCache can store it while it waits for upload.
 */
package cn.evmevex.datapoint;

import android.os.Parcel;
import android.os.Parcelable;

public class EventData implements Parcelable {

    public String pn = "";

    public String pv = "";

    public long createTs = 0;

    public EventData(String pn, String pv) {
        this.pn = pn;
        this.pv = pv;
        // Whole seconds, not milliseconds, because DataPointCore compares this value with
        // todayEndSeconds to expire cached events.
        createTs = System.currentTimeMillis() / 1000;
    }

    @Override
    public String toString() {
        return "EventData{" +
                "pn='" + pn + '\'' +
                ", pv='" + pv + '\'' +
                ", createTs=" + createTs +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pn);
        dest.writeString(pv);
        dest.writeLong(createTs);
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them; changing one order without
     * the other garbles cached events.
     */
    protected EventData(Parcel in) {
        pn = in.readString();
        pv = in.readString();
        createTs = in.readLong();
    }

    public static final Creator<EventData> CREATOR = new Creator<EventData>() {
        @Override
        public EventData createFromParcel(Parcel in) {
            return new EventData(in);
        }

        @Override
        public EventData[] newArray(int size) {
            return new EventData[size];
        }
    };
}
