// Stand-in for the analytics SDK, which no registry here serves: sends nothing.
package com.yandex.metrica;

public final class YandexMetricaConfig {
    private YandexMetricaConfig() {}

    /**
     * The key and the flags are dropped, unlike the SDK's config.
     */
    public static Builder newConfigBuilder(String apiKey) {
        return new Builder();
    }

    public static final class Builder {
        public Builder withLocationTracking(boolean enabled) {
            return this;
        }

        public Builder withStatisticsSending(boolean enabled) {
            return this;
        }

        public YandexMetricaConfig build() {
            return new YandexMetricaConfig();
        }
    }
}
