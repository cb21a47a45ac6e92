package com.welbefen.opendoor.data.net;

import com.welbefen.opendoor.data.bean.OwnerQRcodData;

/**
 * Parses the owner QR code answer.
 */
public class QrCodeParser extends JsonParser<OwnerQRcodData> {
}
