/*
 * Request body for asking the server for signed upload URLs. GysRestClient fills it in and
 * serializes it to JSON with fastjson, so the serialized property names follow the getters.
 */
package com.gardevik.gys.rest.client.data;

import java.util.Set;

public class PreUploadInfo {

    private String productType;

    private String moduleName;

    /**
     * true:public  false:private
     */
    private Boolean isPublic;

    /**
     * These are the file identifiers, taken from the upload map's keys. Each signature the server
     * returns is matched back to a file by one of these keys.
     */
    private Set<String> keys;

    public PreUploadInfo(){
    }

    public PreUploadInfo(String productType, String moduleName, Boolean isPublic, Set<String> keys) {
        this.productType = productType;
        this.moduleName = moduleName;
        this.isPublic = isPublic;
        this.keys = keys;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public Boolean getPublic() {
        return isPublic;
    }

    public void setPublic(Boolean aPublic) {
        isPublic = aPublic;
    }

    public Set<String> getKeys() {
        return keys;
    }

    public void setKeys(Set<String> keys) {
        this.keys = keys;
    }

    @Override
    public String toString() {
        return "PreUploadDto{" +
                "productType='" + productType + '\'' +
                ", moduleName='" + moduleName + '\'' +
                ", isPublic=" + isPublic +
                ", keys=" + keys +
                '}';
    }
}
