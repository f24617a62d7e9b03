/*
 * Room table row for one saved key, holding its raw source text with its type, name, remark and
 * extra fields. The same object can also pass between Android components as a Parcelable or be
 * written through Java serialization.
 */
package app.config

import android.os.Parcel
import android.os.Parcelable
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

@Entity
data class KConfig(
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0,
    var type: String = "",
    var name: String = "",
    var remark: String = "",
    var source: String = "",
    var extra: String = ""
) : Parcelable, Serializable {

    /**
     * Reads the fields in the exact order writeToParcel writes them. Each string is asserted
     * non-null, so a parcel with a missing string throws here.
     */
    constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(type)
        parcel.writeString(name)
        parcel.writeString(remark)
        parcel.writeString(source)
        parcel.writeString(extra)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android finds this companion by the name CREATOR when it rebuilds a KConfig from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<KConfig> {
        override fun createFromParcel(parcel: Parcel): KConfig {
            return KConfig(parcel)
        }

        override fun newArray(size: Int): Array<KConfig?> {
            return arrayOfNulls(size)
        }
    }

    interface KConfigListener {}
}
