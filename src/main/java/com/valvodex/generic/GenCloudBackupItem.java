/*
 * Parcelable description of one cloud backup: its date, size and cloud record id, plus the
 * manufacturer, device ID, model and name of the device that made it. The no-argument constructor
 * fills the device fields for the current device, and fileProperties turns them into a map stored
 * as app properties of the Drive file. The File constructor reads those fields back from the
 * properties, together with the file's creation time, size and id. writeToParcel and the private
 * Parcel constructor move all seven fields in one fixed order.
 */
package com.valvodex.generic;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;

import com.google.api.services.drive.model.File;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

// Backup collection items
public class GenCloudBackupItem implements Parcelable {
    /**
     * Required by Parcelable to recreate single items and arrays when unparceling.
     */
    public static final Parcelable.Creator<GenCloudBackupItem> CREATOR
            = new Parcelable.Creator<GenCloudBackupItem>() {
        public GenCloudBackupItem createFromParcel(Parcel in) {
            return new GenCloudBackupItem(in);
        }

        public GenCloudBackupItem[] newArray(int size) {
            return new GenCloudBackupItem[size];
        }
    };

    // Backup related info
    public Date backupDate = null;
    public String backupDevice = "";
    public String backupDeviceID = "";
    public String backupDeviceModel = "";
    public String backupDeviceName = "";
    public String backupSize = "";
    public String cloudRecordId = "";

    /**
     * The device name is looked up in order: System then Secure "bluetooth_name", Global
     * "device_name" on API 17 and later, System "device_name", then the manufacturer, then "".
     * backupDate stays null, and the size and record id stay empty.
     */
    public GenCloudBackupItem() {
        // Data from the current device
        backupDevice = Build.MANUFACTURER + " " + Build.DEVICE;
        backupDeviceID = GenAppSecurity.getDeviceId();

        // Try to get a custom name of the device
        String deviceName;
        deviceName = Settings.System.getString(GenericApplication.getAppContext().getContentResolver(), "bluetooth_name");
        if (deviceName == null)
            deviceName = Settings.Secure.getString(GenericApplication.getAppContext().getContentResolver(), "bluetooth_name");
        int currentApiVersion = Build.VERSION.SDK_INT;
        if (currentApiVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (deviceName == null)
                deviceName = Settings.Global.getString(GenericApplication.getAppContext().getContentResolver(), "device_name");
        }
        if (deviceName == null)
            deviceName = Settings.System.getString(GenericApplication.getAppContext().getContentResolver(), "device_name");
        if (deviceName == null) {
            String myInfo = Settings.Secure.getString(GenericApplication.getAppContext().getContentResolver(),"lock_screen_owner_info");
        }
        if (deviceName == null) deviceName = Build.MANUFACTURER;
        if (deviceName == null) deviceName = "";
        backupDeviceName = deviceName;

        backupDeviceModel = Build.MODEL;
    }

    /**
     * A null file leaves every field at its default. A missing creation time becomes the current
     * time, and device fields absent from the properties become null, which fileProperties and
     * writeToParcel later turn into "".
     */
    public GenCloudBackupItem(File backupItem) {
        if (backupItem == null) return;

        Map<String, String> properties = backupItem.getAppProperties();
        if (backupItem.getCreatedTime() != null)
            backupDate = new Date(backupItem.getCreatedTime().getValue());
        else
            backupDate = new Date();
        // Formats the byte count; for example, 2,097,152 bytes becomes "2 MB".
        backupSize = GenAppUtils.getReadableFileSize(backupItem.getSize());
        cloudRecordId = backupItem.getId();

        // It's not a mistake, backup related information is described
        // in the properties of the file on the cloud disk
        if (properties != null) {
            backupDevice = properties.get("backupDevice");
            backupDeviceID = properties.get("backupDeviceID");
            backupDeviceModel = properties.get("backupDeviceModel");
            backupDeviceName = properties.get("backupDeviceName");
        }
    }

    /**
     * Each null field is stored as "", so the map always holds all four keys.
     */
    public Map<String, String> fileProperties() {
        HashMap<String, String> properties = new HashMap<>();
        String dummy;

        dummy = backupDevice;
        if (dummy == null) dummy = "";
        properties.put("backupDevice", dummy);

        dummy = backupDeviceID;
        if (dummy == null) dummy = "";
        properties.put("backupDeviceID", dummy);

        dummy = backupDeviceModel;
        if (dummy == null) dummy = "";
        properties.put("backupDeviceModel", dummy);

        dummy = backupDeviceName;
        if (dummy == null) dummy = "";
        properties.put("backupDeviceName", dummy);

        return properties;
    }

    /**
     * Reads in exactly the order writeToParcel writes; changing one side without the other shifts
     * every later field.
     */
    private GenCloudBackupItem(Parcel dataFromFile) {
        backupDate = (Date) dataFromFile.readSerializable();
        backupDevice = dataFromFile.readString();
        backupDeviceID = dataFromFile.readString();
        backupDeviceModel = dataFromFile.readString();
        backupDeviceName = dataFromFile.readString();
        backupSize = dataFromFile.readString();
        cloudRecordId = dataFromFile.readString();
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    /**
     * A null date is written as the current time and null strings as "", so a parcelled item never
     * comes back with nulls.
     */
    @Override
    public void writeToParcel(Parcel dataToFile, int flags) {
        String dummy;
        Date dumyDate;

        dumyDate = backupDate;
        if (dumyDate == null) dumyDate = new Date();
        dataToFile.writeSerializable(dumyDate);

        dummy = backupDevice;
        if (dummy == null) dummy = "";
        dataToFile.writeString(dummy);

        dummy = backupDeviceID;
        if (dummy == null) dummy = "";
        dataToFile.writeString(dummy);

        dummy = backupDeviceModel;
        if (dummy == null) dummy = "";
        dataToFile.writeString(dummy);

        dummy = backupDeviceName;
        if (dummy == null) dummy = "";
        dataToFile.writeString(dummy);

        dummy = backupSize;
        if (dummy == null) dummy = "";
        dataToFile.writeString(dummy);

        dummy = cloudRecordId;
        if (dummy == null) dummy = "";
        dataToFile.writeString(dummy);
    }
}
