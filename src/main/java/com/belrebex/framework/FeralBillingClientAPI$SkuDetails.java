package com.belrebex.framework;

import billing.ProductInfo;

import com.belrebex.nativeframework.FeralBillingClientAPIInterface;

public final class FeralBillingClientAPI$SkuDetails extends FeralBillingClientAPIInterface.SkuDetailsInterface {
    public final ProductInfo product;

    public FeralBillingClientAPI$SkuDetails(ProductInfo source) {
        super(0);
        product = source;
    }

    @Override
    public final String getDescription() {
        return product.description;
    }

    @Override
    public final String getPrice() {
        ProductInfo details = product;

        // Only "inapp" products carry a single price here; any other type returns an empty price.
        switch (details.type) {
            case "inapp":
                return details.priceInfo() != null ? details.priceInfo().formattedPrice : "";
            default:
                return "";
        }
    }

    @Override
    public final long getPriceAmountMicros() {
        ProductInfo details = product;

        // Non-"inapp" types return -1, while an "inapp" product with no price info returns 0.
        switch (details.type) {
            case "inapp":
                return details.priceInfo() != null ? details.priceInfo().priceMicros : 0L;
            default:
                return -1L;
        }
    }

    @Override
    public final String getPriceCurrencyCode() {
        ProductInfo details = product;

        switch (details.type) {
            case "inapp":
                return details.priceInfo() != null ? details.priceInfo().currencyCode : "";
            default:
                return "";
        }
    }

    @Override
    public final String getSku() {
        return product.sku;
    }

    @Override
    public final String getTitle() {
        return product.title;
    }
}
