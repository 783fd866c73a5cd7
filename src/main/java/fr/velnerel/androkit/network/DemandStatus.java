/*
 * Describes how one request ended, as a Parcelable value: an id, one of the eight status
 * constants, an HTTP return code and an optional message. Each constructor sets only the values it
 * is given, so the HTTP code stays 0 and the message stays null when they are left out.
 * writeToParcel and the Parcel constructor walk the fields in the same order, so CREATOR rebuilds
 * the same values on the other side.
 */
package fr.velnerel.androkit.network;

import android.os.Parcel;
import android.os.Parcelable;

public class DemandStatus implements Parcelable {

    /**
     * These are plain int codes, so the constructors accept any number as a status, and only these
     * eight get a name in getRequestStatusString.
     */
    public final static int REQUEST_STARTED = 1;
    public final static int REQUEST_ALREADY_PENDING = 2;
    public final static int REQUEST_RESPONSE = 3;
    public final static int REQUEST_DATA_ALREADY_IN_DB = 4;
    public final static int DATABASE_ERROR = 5;
    public final static int WS_ERROR = 6;
    public final static int PARSE_ERROR = 7;
    public final static int NO_NETWORK = 8;

    private int requestStatus;
    private int requestHttpReturnValue;
    private int id;
    private String message;

    public DemandStatus(int id, int status) {
        this.requestStatus = status;
        this.id = id;
        this.requestHttpReturnValue = 0;
    }

    public DemandStatus(int id, int status, int codeReturn) {
        this.id = id;
        this.requestStatus = status;
        this.requestHttpReturnValue = codeReturn;
    }

    public DemandStatus(int id, int status, String msg) {
        this.id = id;
        this.requestStatus = status;
        this.message = msg;
    }

    public DemandStatus(int id, int status, int codeReturn, String msg) {
        this.id = id;
        this.requestStatus = status;
        this.requestHttpReturnValue = codeReturn;
        this.message = msg;
    }

    /**
     * Reads the message, HTTP code, status and id in exactly the order writeToParcel writes them;
     * reordering one side without the other would silently swap the int fields.
     */
    public DemandStatus(Parcel _in) {
        this.message = _in.readString();
        this.requestHttpReturnValue = _in.readInt();
        this.requestStatus = _in.readInt();
        this.id = _in.readInt();
    }

    public int getRequestStatus() {
        return requestStatus;
    }

    public int getId() {
        return id;
    }

    public int getRequestHttpReturnValue() {
        return requestHttpReturnValue;
    }

    public String getMessage() {
        return message;
    }

    public String getRequestStatusString() {
        // A new constant needs its own case here or it prints as "???".
        switch (requestStatus) {
            case REQUEST_STARTED:
                return "REQUEST_STARTED";
            case REQUEST_ALREADY_PENDING:
                return "REQUEST_ALREADY_PENDING";
            case REQUEST_RESPONSE:
                return "REQUEST_RESPONSE";
            case REQUEST_DATA_ALREADY_IN_DB:
                return "REQUEST_DATA_ALREADY_IN_DB";
            case DATABASE_ERROR:
                return "DATABASE_ERROR";
            case WS_ERROR:
                return "WS_ERROR";
            case PARSE_ERROR:
                return "PARSE_ERROR";
            case NO_NETWORK:
                return "NO_NETWORK";
            default:
                return "???";
        }
    }

    @Override
    public String toString() {
        // The message part is added only when it is non-null: id 3, code 404 and status WS_ERROR
        // with no message give "DemandStatus id=3 Http code=404 requestStatus=WS_ERROR".
        StringBuffer buffer = new StringBuffer();
        buffer.append("DemandStatus id=");
        buffer.append(this.id);
        buffer.append(" Http code=");
        buffer.append(this.requestHttpReturnValue);
        buffer.append(" requestStatus=");
        buffer.append(getRequestStatusString());
        if (message != null) {
            buffer.append(" message=");
            buffer.append(message);
        }
        return buffer.toString();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.message);
        dest.writeInt(this.requestHttpReturnValue);
        dest.writeInt(this.requestStatus);
        dest.writeInt(this.id);
    }

    /**
     * Android looks up this field by the name CREATOR when unparcelling, and each object is
     * rebuilt through the Parcel constructor.
     */
    public static final Parcelable.Creator<DemandStatus> CREATOR = new Parcelable.Creator<DemandStatus>() {
        public DemandStatus createFromParcel(Parcel source) {
            return new DemandStatus(source);
        }

        public DemandStatus[] newArray(int size) {
            return new DemandStatus[size];
        }
    };
}
