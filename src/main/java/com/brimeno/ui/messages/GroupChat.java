package com.brimeno.ui.messages;

import android.os.Parcel;
import android.os.Parcelable;

/** A group chat participant: a contact name (never null) and number. */
public class GroupChat implements Parcelable {
	private final String name;
	private final String number;

	public GroupChat(String name, String number) {
		this.name = name;
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public String getNumber() {
		return number;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(number);
	}

	public static final Parcelable.Creator<GroupChat> CREATOR = new Parcelable.Creator<GroupChat>() {
		public GroupChat createFromParcel(Parcel in) {
			return new GroupChat(in.readString(), in.readString());
		}

		public GroupChat[] newArray(int size) {
			return new GroupChat[size];
		}
	};
}
