/*
 * Stand-in for the Microsoft Graph Android SDK, written for this project with only the members the
 * app calls (cloud/cloudmanagers/OneDriveManager).
 */
package com.microsoft.graph.core;

/** Error codes of the Graph service; the service writes each with a lower-case first letter. */
public enum GraphErrorCodes {
    AccessDenied,
    ActivityLimitReached,
    AuthenticationFailure,
    GeneralException,
    InvalidRange,
    InvalidRequest,
    ItemNotFound,
    MalwareDetected,
    NameAlreadyExists,
    NotAllowed,
    NotSupported,
    QuotaLimitReached,
    ResourceModified,
    ResyncRequired,
    ServiceNotAvailable,
    Unauthenticated
}
