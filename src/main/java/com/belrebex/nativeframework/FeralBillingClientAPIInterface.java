package com.belrebex.nativeframework;

public abstract class FeralBillingClientAPIInterface
{
    public FeralBillingClientAPIInterface() {}

    public static abstract class SkuDetailsInterface
    {
        public SkuDetailsInterface() {}

        public abstract String getDescription();
        public abstract String getPrice();
        /**
         * Price in micros: 1,990,000 is 1.99 in the currency of getPriceCurrencyCode.
         */
        public abstract long getPriceAmountMicros();
        public abstract String getPriceCurrencyCode();
        public abstract String getSku();
        public abstract String getTitle();

        public SkuDetailsInterface(int i) {}
    }

    /**
     * The int argument is ignored.
     */
    public FeralBillingClientAPIInterface(int i) {}
}
