/*
 * Adds a single-selection state on top of a paged product list loader, and keeps the "msg" string
 * that comes with the list extras. Selection is a toggle by product id.
 */
package com.alvevel.reading.talentshow.rank;

import com.alvevel.reading.product.picturebook.ProductInfo;
import com.alvevel.reading.product.picturebook.ProductListLoader;

import org.json.JSONObject;

public class TalentShowChoice extends ProductListLoader {

    private ProductInfo selectedProduct = null;
    private String message = "";

    public TalentShowChoice(int pageSize, long fromId, final int userParam) {
        super(pageSize, fromId, userParam);
    }

    public void toggleSelection(ProductInfo product) {
        // Products are compared by id, not by reference, so a reloaded ProductInfo for the same
        // product still counts as the selected one.
        if (selectedProduct != null
                && selectedProduct.getProductId() == product.getProductId()) {
            selectedProduct = null;
        } else {
            // Selecting a different product replaces the earlier choice; there is only ever one.
            selectedProduct = product;
            notifyListUpdate();
        }
    }

    public long getSelectedId() {
        if (selectedProduct != null) {
            return selectedProduct.getProductId();
        }
        // -1 means nothing is selected.
        return -1;
    }

    public ProductInfo getSelectedProduct() {
        return selectedProduct;
    }

    public String getMessage() {
        return message;
    }

    @Override
    protected void parseExtras(JSONObject jsonObject) {
        super.parseExtras(jsonObject);
        // optString gives an empty string when "msg" is missing, so the message is never null
        // after parsing.
        this.message = jsonObject.optString("msg");
    }
}
