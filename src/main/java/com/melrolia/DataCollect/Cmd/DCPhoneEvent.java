package com.melrolia.DataCollect.Cmd;

import org.apache.avro.specific.AvroGenerated;

@AvroGenerated
@SuppressWarnings("all")
public class DCPhoneEvent extends org.apache.avro.specific.SpecificRecordBase
		implements org.apache.avro.specific.SpecificRecord {
	public static final org.apache.avro.Schema SCHEMA$ = new org.apache.avro.Schema.Parser()
			.parse("{\"type\":\"record\",\"name\":\"DCPhoneEvent\",\"namespace\":\"com.fihtdc.DataCollect.Cmd\",\"fields\":[{\"name\":\"DeviceInfo\",\"type\":[\"string\",\"null\"]},{\"name\":\"SerialNo\",\"type\":\"string\"},{\"name\":\"MacAddress\",\"type\":[\"string\",\"null\"]},{\"name\":\"mLocation\",\"type\":[{\"type\":\"record\",\"name\":\"DCLocation\",\"fields\":[{\"name\":\"Latitude\",\"type\":\"double\"},{\"name\":\"Longitude\",\"type\":\"double\"}]},\"null\"]},{\"name\":\"mCDMACellID\",\"type\":[{\"type\":\"record\",\"name\":\"DCCDMACellID\",\"fields\":[{\"name\":\"SystemID\",\"type\":\"int\"},{\"name\":\"NetworkID\",\"type\":\"int\"},{\"name\":\"BaseStationID\",\"type\":\"int\"}]},\"null\"]},{\"name\":\"mGSMCellID\",\"type\":[{\"type\":\"record\",\"name\":\"DCGSMCellID\",\"fields\":[{\"name\":\"TowerCellID\",\"type\":\"int\"},{\"name\":\"LocationAreaCode\",\"type\":\"int\"}]},\"null\"]},{\"name\":\"NetworkOprt\",\"type\":[\"string\",\"null\"]},{\"name\":\"Language\",\"type\":\"string\"},{\"name\":\"SDK\",\"type\":\"int\"},{\"name\":\"Model\",\"type\":\"string\"},{\"name\":\"mResolution\",\"type\":[{\"type\":\"record\",\"name\":\"DCResolution\",\"fields\":[{\"name\":\"Width\",\"type\":\"int\"},{\"name\":\"Height\",\"type\":\"int\"}]},\"null\"]},{\"name\":\"ConnectWay\",\"type\":\"int\"},{\"name\":\"SIMOprt\",\"type\":[\"int\",\"null\"]},{\"name\":\"Account\",\"type\":\"string\"},{\"name\":\"AppList\",\"type\":\"string\"}]}");

	public static org.apache.avro.Schema getClassSchema() {
		return SCHEMA$;
	}

	@Deprecated
	public java.lang.CharSequence DeviceInfo;
	@Deprecated
	public java.lang.CharSequence SerialNo;
	@Deprecated
	public java.lang.CharSequence MacAddress;
	@Deprecated
	public com.melrolia.DataCollect.Cmd.DCLocation mLocation;
	@Deprecated
	public com.melrolia.DataCollect.Cmd.DCCDMACellID mCDMACellID;
	@Deprecated
	public com.melrolia.DataCollect.Cmd.DCGSMCellID mGSMCellID;
	@Deprecated
	public java.lang.CharSequence NetworkOprt;
	@Deprecated
	public java.lang.CharSequence Language;
	@Deprecated
	public int SDK;
	@Deprecated
	public java.lang.CharSequence Model;
	@Deprecated
	public com.melrolia.DataCollect.Cmd.DCResolution mResolution;
	@Deprecated
	public int ConnectWay;
	@Deprecated
	public java.lang.Integer SIMOprt;
	@Deprecated
	public java.lang.CharSequence Account;
	@Deprecated
	public java.lang.CharSequence AppList;

	/**
	 * Default constructor. Note that this does not initialize fields to their
	 * default values from the schema. If that is desired then one should use
	 * <code>newBuilder()</code>.
	 */
	public DCPhoneEvent() {
	}

	/**
	 * All-args constructor.
	 */
	public DCPhoneEvent(java.lang.CharSequence DeviceInfo,
			java.lang.CharSequence SerialNo, java.lang.CharSequence MacAddress,
			com.melrolia.DataCollect.Cmd.DCLocation mLocation,
			com.melrolia.DataCollect.Cmd.DCCDMACellID mCDMACellID,
			com.melrolia.DataCollect.Cmd.DCGSMCellID mGSMCellID,
			java.lang.CharSequence NetworkOprt, java.lang.CharSequence Language,
			java.lang.Integer SDK, java.lang.CharSequence Model,
			com.melrolia.DataCollect.Cmd.DCResolution mResolution,
			java.lang.Integer ConnectWay, java.lang.Integer SIMOprt,
			java.lang.CharSequence Account, java.lang.CharSequence AppList) {
		this.DeviceInfo = DeviceInfo;
		this.SerialNo = SerialNo;
		this.MacAddress = MacAddress;
		this.mLocation = mLocation;
		this.mCDMACellID = mCDMACellID;
		this.mGSMCellID = mGSMCellID;
		this.NetworkOprt = NetworkOprt;
		this.Language = Language;
		this.SDK = SDK;
		this.Model = Model;
		this.mResolution = mResolution;
		this.ConnectWay = ConnectWay;
		this.SIMOprt = SIMOprt;
		this.Account = Account;
		this.AppList = AppList;
	}

	public org.apache.avro.Schema getSchema() {
		return SCHEMA$;
	}

	// Used by DatumWriter. Applications should not call.
	public java.lang.Object get(int field$) {
		switch (field$) {
		case 0:
			return DeviceInfo;
		case 1:
			return SerialNo;
		case 2:
			return MacAddress;
		case 3:
			return mLocation;
		case 4:
			return mCDMACellID;
		case 5:
			return mGSMCellID;
		case 6:
			return NetworkOprt;
		case 7:
			return Language;
		case 8:
			return SDK;
		case 9:
			return Model;
		case 10:
			return mResolution;
		case 11:
			return ConnectWay;
		case 12:
			return SIMOprt;
		case 13:
			return Account;
		case 14:
			return AppList;
		default:
			throw new org.apache.avro.AvroRuntimeException("Bad index");
		}
	}

	// Used by DatumReader. Applications should not call.
	@SuppressWarnings(value = "unchecked")
	public void put(int field$, java.lang.Object value$) {
		switch (field$) {
		case 0:
			DeviceInfo = (java.lang.CharSequence) value$;
			break;
		case 1:
			SerialNo = (java.lang.CharSequence) value$;
			break;
		case 2:
			MacAddress = (java.lang.CharSequence) value$;
			break;
		case 3:
			mLocation = (com.melrolia.DataCollect.Cmd.DCLocation) value$;
			break;
		case 4:
			mCDMACellID = (com.melrolia.DataCollect.Cmd.DCCDMACellID) value$;
			break;
		case 5:
			mGSMCellID = (com.melrolia.DataCollect.Cmd.DCGSMCellID) value$;
			break;
		case 6:
			NetworkOprt = (java.lang.CharSequence) value$;
			break;
		case 7:
			Language = (java.lang.CharSequence) value$;
			break;
		case 8:
			SDK = (java.lang.Integer) value$;
			break;
		case 9:
			Model = (java.lang.CharSequence) value$;
			break;
		case 10:
			mResolution = (com.melrolia.DataCollect.Cmd.DCResolution) value$;
			break;
		case 11:
			ConnectWay = (java.lang.Integer) value$;
			break;
		case 12:
			SIMOprt = (java.lang.Integer) value$;
			break;
		case 13:
			Account = (java.lang.CharSequence) value$;
			break;
		case 14:
			AppList = (java.lang.CharSequence) value$;
			break;
		default:
			throw new org.apache.avro.AvroRuntimeException("Bad index");
		}
	}

	/**
	 * Gets the value of the 'DeviceInfo' field.
	 */
	public java.lang.CharSequence getDeviceInfo() {
		return DeviceInfo;
	}

	/**
	 * Sets the value of the 'DeviceInfo' field.
	 * 
	 * @param value
	 *            the value to set.
	 */
	public void setDeviceInfo(java.lang.CharSequence value) {
		this.DeviceInfo = value;
	}

	/**
	 * Gets the value of the 'SerialNo' field.
	 */
	public java.lang.CharSequence getSerialNo() {
		return SerialNo;
	}

	/**
	 * Sets the value of the 'SerialNo' field.
	 * 
	 * @param value
	 *            the value to set.
	 */
	public void setSerialNo(java.lang.CharSequence value) {
		this.SerialNo = value;
	}

	/**
	 * Gets the value of the 'MacAddress' field.
	 */
	public java.lang.CharSequence getMacAddress() {
		return MacAddress;
	}

	/**
	 * Sets the value of the 'MacAddress' field.
	 * 
	 * @param value
	 *            the value to set.
	 */
	public void setMacAddress(java.lang.CharSequence value) {
		this.MacAddress = value;
	}

	/**
	 * Gets the value of the 'mLocation' field.
	 */
	public com.melrolia.DataCollect.Cmd.DCLocation getMLocation() {
		return mLocation;
	}

	/**
	 * Sets the value of the 'mLocation' field.
	 * 
	 * @param value
	 *            the value to set.
	 */
	public void setMLocation(com.melrolia.DataCollect.Cmd.DCLocation value) {
		this.mLocation = value;
	}

	/**
	 * Gets the value of the 'mCDMACellID' field.
	 */
	public com.melrolia.DataCollect.Cmd.DCCDMACellID getMCDMACellID() {
		return mCDMACellID;
	}

	/**
	 * Sets the value of the 'mCDMACellID' field.
	 * 
	 * @param value
	 *            the value to set.
	 */
	public void setMCDMACellID(com.melrolia.DataCollect.Cmd.DCCDMACellID value) {
		this.mCDMACellID = value;
	}

	/**
	 * Gets the value of the 'mGSMCellID' field.
	 */
	public com.melrolia.DataCollect.Cmd.DCGSMCellID getMGSMCellID() {
		return mGSMCellID;
	}

	/**
	 * Sets the value of the 'mGSMCellID' field.
	 * 
	 * @param value
	 *            the value to set.
	 */
	public void setMGSMCellID(com.melrolia.DataCollect.Cmd.DCGSMCellID value) {
		this.mGSMCellID = value;
	}

	/**
	 * Gets the value of the 'NetworkOprt' field.
	 */
	public java.lang.CharSequence getNetworkOprt() {
		return NetworkOprt;
	}

	/**
	 * Sets the value of the 'NetworkOprt' field.
	 * 
	 * @param value
	 *            the value to set.
	 */
	public void setNetworkOprt(java.lang.CharSequence value) {
		this.NetworkOprt = value;
	}

	/**
	 * Gets the value of the 'Language' field.
	 */
	public java.lang.CharSequence getLanguage() {
		return Language;
	}

	/**
	 * Sets the value of the 'Language' field.
	 * 
	 * @param value
	 *            the value to set.
	 */
	public void setLanguage(java.lang.CharSequence value) {
		this.Language = value;
	}

	/**
	 * Gets the value of the 'SDK' field.
	 */
	public java.lang.Integer getSDK() {
		return SDK;
	}

	/**
	 * Sets the value of the 'SDK' field.
	 * 
	 * @param value
	 *            the value to set.
	 */
	public void setSDK(java.lang.Integer value) {
		this.SDK = value;
	}

	/**
	 * Gets the value of the 'Model' field.
	 */
	public java.lang.CharSequence getModel() {
		return Model;
	}

	/**
	 * Sets the value of the 'Model' field.
	 * 
	 * @param value
	 *            the value to set.
	 */
	public void setModel(java.lang.CharSequence value) {
		this.Model = value;
	}

	/**
	 * Gets the value of the 'mResolution' field.
	 */
	public com.melrolia.DataCollect.Cmd.DCResolution getMResolution() {
		return mResolution;
	}

	/**
	 * Sets the value of the 'mResolution' field.
	 * 
	 * @param value
	 *            the value to set.
	 */
	public void setMResolution(com.melrolia.DataCollect.Cmd.DCResolution value) {
		this.mResolution = value;
	}

	/**
	 * Gets the value of the 'ConnectWay' field.
	 */
	public java.lang.Integer getConnectWay() {
		return ConnectWay;
	}

	/**
	 * Sets the value of the 'ConnectWay' field.
	 * 
	 * @param value
	 *            the value to set.
	 */
	public void setConnectWay(java.lang.Integer value) {
		this.ConnectWay = value;
	}

	/**
	 * Gets the value of the 'SIMOprt' field.
	 */
	public java.lang.Integer getSIMOprt() {
		return SIMOprt;
	}

	/**
	 * Sets the value of the 'SIMOprt' field.
	 * 
	 * @param value
	 *            the value to set.
	 */
	public void setSIMOprt(java.lang.Integer value) {
		this.SIMOprt = value;
	}

	/**
	 * Gets the value of the 'Account' field.
	 */
	public java.lang.CharSequence getAccount() {
		return Account;
	}

	/**
	 * Sets the value of the 'Account' field.
	 * 
	 * @param value
	 *            the value to set.
	 */
	public void setAccount(java.lang.CharSequence value) {
		this.Account = value;
	}

	/**
	 * Gets the value of the 'AppList' field.
	 */
	public java.lang.CharSequence getAppList() {
		return AppList;
	}

	/**
	 * Sets the value of the 'AppList' field.
	 * 
	 * @param value
	 *            the value to set.
	 */
	public void setAppList(java.lang.CharSequence value) {
		this.AppList = value;
	}

	/** Creates a new DCPhoneEvent RecordBuilder */
	public static com.melrolia.DataCollect.Cmd.DCPhoneEvent.Builder newBuilder() {
		return new com.melrolia.DataCollect.Cmd.DCPhoneEvent.Builder();
	}

	/**
	 * Creates a new DCPhoneEvent RecordBuilder by copying an existing Builder
	 */
	public static com.melrolia.DataCollect.Cmd.DCPhoneEvent.Builder newBuilder(
			com.melrolia.DataCollect.Cmd.DCPhoneEvent.Builder other) {
		return new com.melrolia.DataCollect.Cmd.DCPhoneEvent.Builder(other);
	}

	/**
	 * Creates a new DCPhoneEvent RecordBuilder by copying an existing
	 * DCPhoneEvent instance
	 */
	public static com.melrolia.DataCollect.Cmd.DCPhoneEvent.Builder newBuilder(
			com.melrolia.DataCollect.Cmd.DCPhoneEvent other) {
		return new com.melrolia.DataCollect.Cmd.DCPhoneEvent.Builder(other);
	}

	/**
	 * RecordBuilder for DCPhoneEvent instances.
	 */
	public static class Builder extends
			org.apache.avro.specific.SpecificRecordBuilderBase<DCPhoneEvent>
			implements org.apache.avro.data.RecordBuilder<DCPhoneEvent> {

		private java.lang.CharSequence DeviceInfo;
		private java.lang.CharSequence SerialNo;
		private java.lang.CharSequence MacAddress;
		private com.melrolia.DataCollect.Cmd.DCLocation mLocation;
		private com.melrolia.DataCollect.Cmd.DCCDMACellID mCDMACellID;
		private com.melrolia.DataCollect.Cmd.DCGSMCellID mGSMCellID;
		private java.lang.CharSequence NetworkOprt;
		private java.lang.CharSequence Language;
		private int SDK;
		private java.lang.CharSequence Model;
		private com.melrolia.DataCollect.Cmd.DCResolution mResolution;
		private int ConnectWay;
		private java.lang.Integer SIMOprt;
		private java.lang.CharSequence Account;
		private java.lang.CharSequence AppList;

		/** Creates a new Builder */
		private Builder() {
			super(com.melrolia.DataCollect.Cmd.DCPhoneEvent.SCHEMA$);
		}

		/** Creates a Builder by copying an existing Builder */
		private Builder(
				com.melrolia.DataCollect.Cmd.DCPhoneEvent.Builder other) {
			super(other);
			if (isValidValue(fields()[0], other.DeviceInfo)) {
				this.DeviceInfo = data().deepCopy(fields()[0].schema(),
						other.DeviceInfo);
				fieldSetFlags()[0] = true;
			}
			if (isValidValue(fields()[1], other.SerialNo)) {
				this.SerialNo = data().deepCopy(fields()[1].schema(),
						other.SerialNo);
				fieldSetFlags()[1] = true;
			}
			if (isValidValue(fields()[2], other.MacAddress)) {
				this.MacAddress = data().deepCopy(fields()[2].schema(),
						other.MacAddress);
				fieldSetFlags()[2] = true;
			}
			if (isValidValue(fields()[3], other.mLocation)) {
				this.mLocation = data().deepCopy(fields()[3].schema(),
						other.mLocation);
				fieldSetFlags()[3] = true;
			}
			if (isValidValue(fields()[4], other.mCDMACellID)) {
				this.mCDMACellID = data().deepCopy(fields()[4].schema(),
						other.mCDMACellID);
				fieldSetFlags()[4] = true;
			}
			if (isValidValue(fields()[5], other.mGSMCellID)) {
				this.mGSMCellID = data().deepCopy(fields()[5].schema(),
						other.mGSMCellID);
				fieldSetFlags()[5] = true;
			}
			if (isValidValue(fields()[6], other.NetworkOprt)) {
				this.NetworkOprt = data().deepCopy(fields()[6].schema(),
						other.NetworkOprt);
				fieldSetFlags()[6] = true;
			}
			if (isValidValue(fields()[7], other.Language)) {
				this.Language = data().deepCopy(fields()[7].schema(),
						other.Language);
				fieldSetFlags()[7] = true;
			}
			if (isValidValue(fields()[8], other.SDK)) {
				this.SDK = data().deepCopy(fields()[8].schema(), other.SDK);
				fieldSetFlags()[8] = true;
			}
			if (isValidValue(fields()[9], other.Model)) {
				this.Model = data().deepCopy(fields()[9].schema(), other.Model);
				fieldSetFlags()[9] = true;
			}
			if (isValidValue(fields()[10], other.mResolution)) {
				this.mResolution = data().deepCopy(fields()[10].schema(),
						other.mResolution);
				fieldSetFlags()[10] = true;
			}
			if (isValidValue(fields()[11], other.ConnectWay)) {
				this.ConnectWay = data().deepCopy(fields()[11].schema(),
						other.ConnectWay);
				fieldSetFlags()[11] = true;
			}
			if (isValidValue(fields()[12], other.SIMOprt)) {
				this.SIMOprt = data().deepCopy(fields()[12].schema(),
						other.SIMOprt);
				fieldSetFlags()[12] = true;
			}
			if (isValidValue(fields()[13], other.Account)) {
				this.Account = data().deepCopy(fields()[13].schema(),
						other.Account);
				fieldSetFlags()[13] = true;
			}
			if (isValidValue(fields()[14], other.AppList)) {
				this.AppList = data().deepCopy(fields()[14].schema(),
						other.AppList);
				fieldSetFlags()[14] = true;
			}
		}

		/** Creates a Builder by copying an existing DCPhoneEvent instance */
		private Builder(com.melrolia.DataCollect.Cmd.DCPhoneEvent other) {
			super(com.melrolia.DataCollect.Cmd.DCPhoneEvent.SCHEMA$);
			if (isValidValue(fields()[0], other.DeviceInfo)) {
				this.DeviceInfo = data().deepCopy(fields()[0].schema(),
						other.DeviceInfo);
				fieldSetFlags()[0] = true;
			}
			if (isValidValue(fields()[1], other.SerialNo)) {
				this.SerialNo = data().deepCopy(fields()[1].schema(),
						other.SerialNo);
				fieldSetFlags()[1] = true;
			}
			if (isValidValue(fields()[2], other.MacAddress)) {
				this.MacAddress = data().deepCopy(fields()[2].schema(),
						other.MacAddress);
				fieldSetFlags()[2] = true;
			}
			if (isValidValue(fields()[3], other.mLocation)) {
				this.mLocation = data().deepCopy(fields()[3].schema(),
						other.mLocation);
				fieldSetFlags()[3] = true;
			}
			if (isValidValue(fields()[4], other.mCDMACellID)) {
				this.mCDMACellID = data().deepCopy(fields()[4].schema(),
						other.mCDMACellID);
				fieldSetFlags()[4] = true;
			}
			if (isValidValue(fields()[5], other.mGSMCellID)) {
				this.mGSMCellID = data().deepCopy(fields()[5].schema(),
						other.mGSMCellID);
				fieldSetFlags()[5] = true;
			}
			if (isValidValue(fields()[6], other.NetworkOprt)) {
				this.NetworkOprt = data().deepCopy(fields()[6].schema(),
						other.NetworkOprt);
				fieldSetFlags()[6] = true;
			}
			if (isValidValue(fields()[7], other.Language)) {
				this.Language = data().deepCopy(fields()[7].schema(),
						other.Language);
				fieldSetFlags()[7] = true;
			}
			if (isValidValue(fields()[8], other.SDK)) {
				this.SDK = data().deepCopy(fields()[8].schema(), other.SDK);
				fieldSetFlags()[8] = true;
			}
			if (isValidValue(fields()[9], other.Model)) {
				this.Model = data().deepCopy(fields()[9].schema(), other.Model);
				fieldSetFlags()[9] = true;
			}
			if (isValidValue(fields()[10], other.mResolution)) {
				this.mResolution = data().deepCopy(fields()[10].schema(),
						other.mResolution);
				fieldSetFlags()[10] = true;
			}
			if (isValidValue(fields()[11], other.ConnectWay)) {
				this.ConnectWay = data().deepCopy(fields()[11].schema(),
						other.ConnectWay);
				fieldSetFlags()[11] = true;
			}
			if (isValidValue(fields()[12], other.SIMOprt)) {
				this.SIMOprt = data().deepCopy(fields()[12].schema(),
						other.SIMOprt);
				fieldSetFlags()[12] = true;
			}
			if (isValidValue(fields()[13], other.Account)) {
				this.Account = data().deepCopy(fields()[13].schema(),
						other.Account);
				fieldSetFlags()[13] = true;
			}
			if (isValidValue(fields()[14], other.AppList)) {
				this.AppList = data().deepCopy(fields()[14].schema(),
						other.AppList);
				fieldSetFlags()[14] = true;
			}
		}

		/** Gets the value of the 'DeviceInfo' field */
		public java.lang.CharSequence getDeviceInfo() {
			return DeviceInfo;
		}

		/** Sets the value of the 'DeviceInfo' field */
		public com.melrolia.DataCollect.Cmd.DCPhoneEvent.Builder setDeviceInfo(
				java.lang.CharSequence value) {
			validate(fields()[0], value);
			this.DeviceInfo = value;
			fieldSetFlags()[0] = true;
			return this;
		}

		/** Checks whether the 'DeviceInfo' field has been set */
		public boolean hasDeviceInfo() {
			return fieldSetFlags()[0];
		}

		/** Clears the value of the 'DeviceInfo' field */
		public com.melrolia.DataCollect.Cmd.DCPhoneEvent.Builder clearDeviceInfo() {
			DeviceInfo = null;
			fieldSetFlags()[0] = false;
			return this;
		}

		/** Gets the value of the 'SerialNo' field */
		public java.lang.CharSequence getSerialNo() {
			return SerialNo;
		}

		/** Sets the value of the 'SerialNo' field */
		public com.melrolia.DataCollect.Cmd.DCPhoneEvent.Builder setSerialNo(
				java.lang.CharSequence value) {
			validate(fields()[1], value);
			this.SerialNo = value;
			fieldSetFlags()[1] = true;
			return this;
		}

		/** Checks whether the 'SerialNo' field has been set */
		public boolean hasSerialNo() {
			return fieldSetFlags()[1];
		}

		/** Clears the value of the 'SerialNo' field */
		public com.melrolia.DataCollect.Cmd.DCPhoneEvent.Builder clearSerialNo() {
			SerialNo = null;
			fieldSetFlags()[1] = false;
			return this;
		}

		/** Gets the value of the 'MacAddress' field */
		public java.lang.CharSequence getMacAddress() {
			return MacAddress;
		}

		/** Sets the value of the 'MacAddress' field */
		public com.melrolia.DataCollect.Cmd.DCPhoneEvent.Builder setMacAddress(
				java.lang.CharSequence value) {
			validate(fields()[2], value);
			this.MacAddress = value;
			fieldSetFlags()[2] = true;
			return this;
		}

		/** Checks whether the 'MacAddress' field has been set */
		public boolean hasMacAddress() {
			return fieldSetFlags()[2];
		}

		/** Clears the value of the 'MacAddress' field */
		public com.melrolia.DataCollect.Cmd.DCPhoneEvent.Builder clearMacAddress() {
			MacAddress = null;
			fieldSetFlags()[2] = false;
			return this;
		}

		/** Gets the value of the 'mLocation' field */
		public com.melrolia.DataCollect.Cmd.DCLocation getMLocation() {
			return mLocation;
		}

		/** Sets the value of the 'mLocation' field */
		public com.melrolia.DataCollect.Cmd.DCPhoneEvent.Builder setMLocation(
				com.melrolia.DataCollect.Cmd.DCLocation value) {
			validate(fields()[3], value);
			this.mLocation = value;
			fieldSetFlags()[3] = true;
			return this;
		}

		/** Checks whether the 'mLocation' field has been set */
		public boolean hasMLocation() {
			return fieldSetFlags()[3];
		}

		/** Clears the value of the 'mLocation' field */
		public com.melrolia.DataCollect.Cmd.DCPhoneEvent.Builder clearMLocation() {
			mLocation = null;
			fieldSetFlags()[3] = false;
			return this;
		}

		/** Gets the value of the 'mCDMACellID' field */
		public com.melrolia.DataCollect.Cmd.DCCDMACellID getMCDMACellID() {
			return mCDMACellID;
		}

		/** Sets the value of the 'mCDMACellID' field */
		public com.melrolia.DataCollect.Cmd.DCPhoneEvent.Builder setMCDMACellID(
				com.melrolia.DataCollect.Cmd.DCCDMACellID value) {
			validate(fields()[4], value);
			this.mCDMACellID = value;
			fieldSetFlags()[4] = true;
			return this;
		}

		/** Checks whether the 'mCDMACellID' field has been set */
		public boolean hasMCDMACellID() {
			return fieldSetFlags()[4];
		}

		/** Clears the value of the 'mCDMACellID' field */
		public com.melrolia.DataCollect.Cmd.DCPhoneEvent.Builder clearMCDMACellID() {
			mCDMACellID = null;
			fieldSetFlags()[4] = false;
			return this;
		}

		/** Gets the value of the 'mGSMCellID' field */
		public com.melrolia.DataCollect.Cmd.DCGSMCellID getMGSMCellID() {
			return mGSMCellID;
		}

		/** Sets the value of the 'mGSMCellID' field */
		public com.melrolia.DataCollect.Cmd.DCPhoneEvent.Builder setMGSMCellID(
				com.melrolia.DataCollect.Cmd.DCGSMCellID value) {
			validate(fields()[5], value);
			this.mGSMCellID = value;
			fieldSetFlags()[5] = true;
			return this;
		}

		/** Checks whether the 'mGSMCellID' field has been set */
		public boolean hasMGSMCellID() {
			return fieldSetFlags()[5];
		}

		/** Clears the value of the 'mGSMCellID' field */
		public com.melrolia.DataCollect.Cmd.DCPhoneEvent.Builder clearMGSMCellID() {
			mGSMCellID = null;
			fieldSetFlags()[5] = false;
			return this;
		}

		/** Gets the value of the 'NetworkOprt' field */
		public java.lang.CharSequence getNetworkOprt() {
			return NetworkOprt;
		}

		/** Sets the value of the 'NetworkOprt' field */
		public com.melrolia.DataCollect.Cmd.DCPhoneEvent.Builder setNetworkOprt(
				java.lang.CharSequence value) {
			validate(fields()[6], value);
			this.NetworkOprt = value;
			fieldSetFlags()[6] = true;
			return this;
		}

		/** Checks whether the 'NetworkOprt' field has been set */
		public boolean hasNetworkOprt() {
			return fieldSetFlags()[6];
		}

		/** Clears the value of the 'NetworkOprt' field */
		public com.melrolia.DataCollect.Cmd.DCPhoneEvent.Builder clearNetworkOprt() {
			NetworkOprt = null;
			fieldSetFlags()[6] = false;
			return this;
		}

		/** Gets the value of the 'Language' field */
		public java.lang.CharSequence getLanguage() {
			return Language;
		}

		/** Sets the value of the 'Language' field */
		public com.melrolia.DataCollect.Cmd.DCPhoneEvent.Builder setLanguage(
				java.lang.CharSequence value) {
			validate(fields()[7], value);
			this.Language = value;
			fieldSetFlags()[7] = true;
			return this;
		}

		/** Checks whether the 'Language' field has been set */
		public boolean hasLanguage() {
			return fieldSetFlags()[7];
		}

		/** Clears the value of the 'Language' field */
		public com.melrolia.DataCollect.Cmd.DCPhoneEvent.Builder clearLanguage() {
			Language = null;
			fieldSetFlags()[7] = false;
			return this;
		}

		/** Gets the value of the 'SDK' field */
		public java.lang.Integer getSDK() {
			return SDK;
		}

		/** Sets the value of the 'SDK' field */
		public com.melrolia.DataCollect.Cmd.DCPhoneEvent.Builder setSDK(int value) {
			validate(fields()[8], value);
			this.SDK = value;
			fieldSetFlags()[8] = true;
			return this;
		}

		/** Checks whether the 'SDK' field has been set */
		public boolean hasSDK() {
			return fieldSetFlags()[8];
		}

		/** Clears the value of the 'SDK' field */
		public com.melrolia.DataCollect.Cmd.DCPhoneEvent.Builder clearSDK() {
			fieldSetFlags()[8] = false;
			return this;
		}

		/** Gets the value of the 'Model' field */
		public java.lang.CharSequence getModel() {
			return Model;
		}

		/** Sets the value of the 'Model' field */
		public com.melrolia.DataCollect.Cmd.DCPhoneEvent.Builder setModel(
				java.lang.CharSequence value) {
			validate(fields()[9], value);
			this.Model = value;
			fieldSetFlags()[9] = true;
			return this;
		}

		/** Checks whether the 'Model' field has been set */
		public boolean hasModel() {
			return fieldSetFlags()[9];
		}

		/** Clears the value of the 'Model' field */
		public com.melrolia.DataCollect.Cmd.DCPhoneEvent.Builder clearModel() {
			Model = null;
			fieldSetFlags()[9] = false;
			return this;
		}

		/** Gets the value of the 'mResolution' field */
		public com.melrolia.DataCollect.Cmd.DCResolution getMResolution() {
			return mResolution;
		}

		/** Sets the value of the 'mResolution' field */
		public com.melrolia.DataCollect.Cmd.DCPhoneEvent.Builder setMResolution(
				com.melrolia.DataCollect.Cmd.DCResolution value) {
			validate(fields()[10], value);
			this.mResolution = value;
			fieldSetFlags()[10] = true;
			return this;
		}

		/** Checks whether the 'mResolution' field has been set */
		public boolean hasMResolution() {
			return fieldSetFlags()[10];
		}

		/** Clears the value of the 'mResolution' field */
		public com.melrolia.DataCollect.Cmd.DCPhoneEvent.Builder clearMResolution() {
			mResolution = null;
			fieldSetFlags()[10] = false;
			return this;
		}

		/** Gets the value of the 'ConnectWay' field */
		public java.lang.Integer getConnectWay() {
			return ConnectWay;
		}

		/** Sets the value of the 'ConnectWay' field */
		public com.melrolia.DataCollect.Cmd.DCPhoneEvent.Builder setConnectWay(
				int value) {
			validate(fields()[11], value);
			this.ConnectWay = value;
			fieldSetFlags()[11] = true;
			return this;
		}

		/** Checks whether the 'ConnectWay' field has been set */
		public boolean hasConnectWay() {
			return fieldSetFlags()[11];
		}

		/** Clears the value of the 'ConnectWay' field */
		public com.melrolia.DataCollect.Cmd.DCPhoneEvent.Builder clearConnectWay() {
			fieldSetFlags()[11] = false;
			return this;
		}

		/** Gets the value of the 'SIMOprt' field */
		public java.lang.Integer getSIMOprt() {
			return SIMOprt;
		}

		/** Sets the value of the 'SIMOprt' field */
		public com.melrolia.DataCollect.Cmd.DCPhoneEvent.Builder setSIMOprt(
				java.lang.Integer value) {
			validate(fields()[12], value);
			this.SIMOprt = value;
			fieldSetFlags()[12] = true;
			return this;
		}

		/** Checks whether the 'SIMOprt' field has been set */
		public boolean hasSIMOprt() {
			return fieldSetFlags()[12];
		}

		/** Clears the value of the 'SIMOprt' field */
		public com.melrolia.DataCollect.Cmd.DCPhoneEvent.Builder clearSIMOprt() {
			SIMOprt = null;
			fieldSetFlags()[12] = false;
			return this;
		}

		/** Gets the value of the 'Account' field */
		public java.lang.CharSequence getAccount() {
			return Account;
		}

		/** Sets the value of the 'Account' field */
		public com.melrolia.DataCollect.Cmd.DCPhoneEvent.Builder setAccount(
				java.lang.CharSequence value) {
			validate(fields()[13], value);
			this.Account = value;
			fieldSetFlags()[13] = true;
			return this;
		}

		/** Checks whether the 'Account' field has been set */
		public boolean hasAccount() {
			return fieldSetFlags()[13];
		}

		/** Clears the value of the 'Account' field */
		public com.melrolia.DataCollect.Cmd.DCPhoneEvent.Builder clearAccount() {
			Account = null;
			fieldSetFlags()[13] = false;
			return this;
		}

		/** Gets the value of the 'AppList' field */
		public java.lang.CharSequence getAppList() {
			return AppList;
		}

		/** Sets the value of the 'AppList' field */
		public com.melrolia.DataCollect.Cmd.DCPhoneEvent.Builder setAppList(
				java.lang.CharSequence value) {
			validate(fields()[14], value);
			this.AppList = value;
			fieldSetFlags()[14] = true;
			return this;
		}

		/** Checks whether the 'AppList' field has been set */
		public boolean hasAppList() {
			return fieldSetFlags()[14];
		}

		/** Clears the value of the 'AppList' field */
		public com.melrolia.DataCollect.Cmd.DCPhoneEvent.Builder clearAppList() {
			AppList = null;
			fieldSetFlags()[14] = false;
			return this;
		}

		@Override
		public DCPhoneEvent build() {
			try {
				DCPhoneEvent record = new DCPhoneEvent();
				record.DeviceInfo = fieldSetFlags()[0] ? this.DeviceInfo
						: (java.lang.CharSequence) defaultValue(fields()[0]);
				record.SerialNo = fieldSetFlags()[1] ? this.SerialNo
						: (java.lang.CharSequence) defaultValue(fields()[1]);
				record.MacAddress = fieldSetFlags()[2] ? this.MacAddress
						: (java.lang.CharSequence) defaultValue(fields()[2]);
				record.mLocation = fieldSetFlags()[3] ? this.mLocation
						: (com.melrolia.DataCollect.Cmd.DCLocation) defaultValue(fields()[3]);
				record.mCDMACellID = fieldSetFlags()[4] ? this.mCDMACellID
						: (com.melrolia.DataCollect.Cmd.DCCDMACellID) defaultValue(fields()[4]);
				record.mGSMCellID = fieldSetFlags()[5] ? this.mGSMCellID
						: (com.melrolia.DataCollect.Cmd.DCGSMCellID) defaultValue(fields()[5]);
				record.NetworkOprt = fieldSetFlags()[6] ? this.NetworkOprt
						: (java.lang.CharSequence) defaultValue(fields()[6]);
				record.Language = fieldSetFlags()[7] ? this.Language
						: (java.lang.CharSequence) defaultValue(fields()[7]);
				record.SDK = fieldSetFlags()[8] ? this.SDK
						: (java.lang.Integer) defaultValue(fields()[8]);
				record.Model = fieldSetFlags()[9] ? this.Model
						: (java.lang.CharSequence) defaultValue(fields()[9]);
				record.mResolution = fieldSetFlags()[10] ? this.mResolution
						: (com.melrolia.DataCollect.Cmd.DCResolution) defaultValue(fields()[10]);
				record.ConnectWay = fieldSetFlags()[11] ? this.ConnectWay
						: (java.lang.Integer) defaultValue(fields()[11]);
				record.SIMOprt = fieldSetFlags()[12] ? this.SIMOprt
						: (java.lang.Integer) defaultValue(fields()[12]);
				record.Account = fieldSetFlags()[13] ? this.Account
						: (java.lang.CharSequence) defaultValue(fields()[13]);
				record.AppList = fieldSetFlags()[14] ? this.AppList
						: (java.lang.CharSequence) defaultValue(fields()[14]);
				return record;
			} catch (Exception e) {
				throw new org.apache.avro.AvroRuntimeException(e);
			}
		}
	}
}
