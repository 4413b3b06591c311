package com.valvodex.generic;

/**
 * The outcome of a cloud backup task.
 */
public enum GenCloudBackupManagerErrors {
    Success, InvalidParams, NoNetwork, CloudNotReady, FileError, NoDataError, InsufficientPermissions,
    UnableToUpload, UnableToDownload, UnableToDelete, GeneralError, InternalError
}
