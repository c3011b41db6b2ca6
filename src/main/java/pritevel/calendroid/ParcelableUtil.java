package pritevel.calendroid;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Turns an Event or a Course into bytes that an alarm's intent can carry, and back.
 */
public class ParcelableUtil {

    public static byte[] marshall(Parcelable parcelable) {
        Parcel parcel = Parcel.obtain();
        parcelable.writeToParcel(parcel, 0);
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        return bytes;
    }

    /**
     * The creators are raw types, so the result takes the type the caller assigns it to.
     */
    @SuppressWarnings("unchecked")
    public static <T> T unmarshall(byte[] bytes, Parcelable.Creator creator) {
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(bytes, 0, bytes.length);
        parcel.setDataPosition(0);
        T result = (T) creator.createFromParcel(parcel);
        parcel.recycle();
        return result;
    }
}
