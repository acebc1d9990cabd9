// Stand-in for the Linphone SDK (org.linphone.core), written from this project's callers only.
package org.linphone.core;

import java.util.Map;
import java.util.TreeMap;

/** What a call is made or answered with: media encryption, record file and custom SIP headers. */
public class CallParams {
    private MediaEncryption mediaEncryption = MediaEncryption.None;
    private String recordFile;
    private final Map<String, String> customHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    CallParams() {
    }

    CallParams copy() {
        CallParams copy = new CallParams();
        copy.mediaEncryption = mediaEncryption;
        copy.recordFile = recordFile;
        copy.customHeaders.putAll(customHeaders);
        return copy;
    }

    public MediaEncryption getMediaEncryption() {
        return mediaEncryption;
    }

    public void setMediaEncryption(MediaEncryption mediaEncryption) {
        this.mediaEncryption = mediaEncryption;
    }

    public String getRecordFile() {
        return recordFile;
    }

    public void setRecordFile(String recordFile) {
        this.recordFile = recordFile;
    }

    public void addCustomHeader(String name, String value) {
        customHeaders.put(name, value);
    }

    /** The header's value, or null when the params carry no such header. */
    public String getCustomHeader(String name) {
        return customHeaders.get(name);
    }
}
