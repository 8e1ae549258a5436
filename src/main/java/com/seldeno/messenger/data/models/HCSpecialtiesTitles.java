/*
 * Carries two string arrays, specialties and titles, as a Parcelable. Both arrays are written and
 * read back in the same order, specialties first, and changing one side without the other would
 * swap or corrupt them.
 */
package com.seldeno.messenger.data.models;

import android.os.Parcel;
import android.os.Parcelable;

public class HCSpecialtiesTitles implements Parcelable {
	private String[] arrSpecialties;
	private String[] arrTitles;

	public static final Creator<HCSpecialtiesTitles> CREATOR = new Creator<HCSpecialtiesTitles>() {
		@Override
		public HCSpecialtiesTitles createFromParcel(Parcel in) {
			return new HCSpecialtiesTitles(in);
		}

		@Override
		public HCSpecialtiesTitles[] newArray(int size) {
			return new HCSpecialtiesTitles[size];
		}
	};

	/**
	 * createStringArray returns null for an array that writeStringArray wrote as null. Either
	 * field can therefore be null after a round trip.
	 */
	protected HCSpecialtiesTitles(Parcel in) {
		arrSpecialties = in.createStringArray();
		arrTitles = in.createStringArray();
	}

	public HCSpecialtiesTitles() {
	}

	public String[] getArrSpecialties() {
		return arrSpecialties;
	}

	public String[] getArrTitles() {
		return arrTitles;
	}

	public void setArrSpecialties(String[] arrSpecialties) {
		this.arrSpecialties = arrSpecialties;
	}

	public void setArrTitles(String[] arrTitles) {
		this.arrTitles = arrTitles;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeStringArray(arrSpecialties);
		parcel.writeStringArray(arrTitles);
	}
}
