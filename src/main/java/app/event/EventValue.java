/*
 * Immutable event value. Code and product data may be null; the constructor requires a payload and
 * a priority. equals and hashCode use the same four fields, and equality goes through Event's
 * getters, so it can match any Event subclass holding equal values.
 */
package app.event;

import com.google.android.datatransport.Event;
import com.google.android.datatransport.Priority;
import com.google.android.datatransport.ProductData;

public final class EventValue extends Event {
    public final Integer code;
    public final Object payload;
    public final Priority priority;
    public final ProductData productData;

    public EventValue(Integer code, Object payload, Priority priority, ProductData productData) {
        this.code = code;
        // Because payload and priority can never be null, equals and hashCode use them without
        // checks.
        if (payload == null) {
            throw new NullPointerException("Null payload");
        }
        this.payload = payload;
        if (priority == null) {
            throw new NullPointerException("Null priority");
        }
        this.priority = priority;
        this.productData = productData;
    }

    @Override
    public Integer getCode() {
        return code;
    }

    @Override
    public Object getPayload() {
        return payload;
    }

    @Override
    public Priority getPriority() {
        return priority;
    }

    @Override
    public ProductData getProductData() {
        return productData;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // The other object is read through its getters, never its fields.
        if (o instanceof Event) {
            Event other = (Event) o;
            if ((this.code == null ? other.getCode() == null : this.code.equals(other.getCode()))
                    && this.payload.equals(other.getPayload())
                    && this.priority.equals(other.getPriority())) {
                ProductData productData = this.productData;
                if (productData == null ? other.getProductData() == null : productData.equals(other.getProductData())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Each field's hash is XORed in and multiplied by 1000003 in turn, with 0 for a null code
        // or product data. This keeps hashCode consistent with equals.
        int hash = ((((code == null ? 0 : code.hashCode()) ^ 1000003) * 1000003 ^ payload.hashCode()) * 1000003 ^ priority.hashCode())
                * 1000003;
        return hash ^ (productData != null ? productData.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "Event{code=" + code + ", payload=" + payload + ", priority=" + priority + ", productData=" + productData + "}";
    }
}
