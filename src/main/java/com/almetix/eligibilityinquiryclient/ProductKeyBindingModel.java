/*
 * Holds the single product key posted to the validation service; the empty constructor and
 * accessors let it be built first and filled later.
 */
package com.almetix.eligibilityinquiryclient;

public class ProductKeyBindingModel {
    private String productkey;

    public ProductKeyBindingModel() {}

    public ProductKeyBindingModel(String productkey){
        this.productkey = productkey;
    }

    public String getProductKey() {
        return productkey;
    }

    public void setProductKey(String productkey) {
        this.productkey = productkey;
    }
}
