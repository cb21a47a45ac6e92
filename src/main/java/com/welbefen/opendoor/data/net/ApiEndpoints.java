/*
 * Holds the request paths in one shared instance. Callers prepend the host themselves; each path
 * starts with a slash, so the host must not end with one.
 */
package com.welbefen.opendoor.data.net;

/**
 * The open-door server's paths, appended to the host address.
 */
public class ApiEndpoints {
    private static final ApiEndpoints instance = new ApiEndpoints();

    public final String ownerQrPath = "/opendoor/owner/qrcode";
    public final String bleCodesPath = "/opendoor/ble/codes";
    public final String guestCodePath = "/opendoor/guest/create";
    public final String recordListPath = "/opendoor/record/list";
    public final String disableGuestCodePath = "/opendoor/guest/disable";
    public final String deleteGuestCodePath = "/opendoor/guest/delete";

    public static ApiEndpoints getInstance() {
        return instance;
    }
}
