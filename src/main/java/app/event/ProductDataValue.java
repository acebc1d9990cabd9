/*
 * Immutable holder for a product id that may be null, equal to any ProductData with the same id.
 */
package app.event;

import com.google.android.datatransport.ProductData;

public final class ProductDataValue extends ProductData {
    public final Integer productId;

    public ProductDataValue(Integer productId) {
        this.productId = productId;
    }

    @Override
    public Integer getProductId() {
        return productId;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof ProductData) {
            return this.productId == null ? ((ProductData) o).getProductId() == null : this.productId.equals(((ProductData) o).getProductId());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // A null id hashes to 1000003, which is 0 XOR 1000003.
        return (productId == null ? 0 : productId.hashCode()) ^ 1000003;
    }

    @Override
    public String toString() {
        return "ProductData{productId=" + productId + "}";
    }
}
