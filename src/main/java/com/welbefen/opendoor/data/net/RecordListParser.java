package com.welbefen.opendoor.data.net;

import com.welbefen.opendoor.data.bean.RecordData;

import java.util.List;

/**
 * Parses the answer listing the open-door records.
 */
public class RecordListParser extends JsonParser<List<RecordData>> {
}
