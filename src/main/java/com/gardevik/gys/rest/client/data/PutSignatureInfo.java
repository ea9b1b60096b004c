package com.gardevik.gys.rest.client.data;

/**
 * One signed upload URL from the server: key is the file's key as sent in PreUploadInfo, value is
 * the signed URL to PUT its bytes to.
 */
public class PutSignatureInfo {

    private String key;

    private String value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "PutSignatureInfo{" +
                "key='" + key + '\'' +
                ", value='" + value + '\'' +
                '}';
    }
}
