package com.browserstack;

import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.platform.engine.ConfigurationParameters;
import org.junit.platform.engine.support.hierarchical.DefaultParallelExecutionConfigurationStrategy;
import org.junit.platform.engine.support.hierarchical.ParallelExecutionConfiguration;

/**
 * A user's JUnit test for the end-to-end test of the child JVMs: it prints the pool that the JUnit
 * Platform's fixed strategy makes from this JVM's parallel settings.
 */
class PoolSizeProbe {
    @Test
    void printsThePool() {
        ConfigurationParameters parameters = new ConfigurationParameters() {
            @Override
            public Optional<String> get(String key) {
                return Optional.ofNullable(System.getProperty("junit.jupiter.execution.parallel.config." + key));
            }

            @Override
            public Optional<Boolean> getBoolean(String key) {
                return get(key).map(Boolean::valueOf);
            }

            @Override
            public int size() {
                return 0;
            }

            // Asked for by later JUnit Platform versions only.
            public java.util.Set<String> keySet() {
                return java.util.Collections.emptySet();
            }
        };
        ParallelExecutionConfiguration pool = DefaultParallelExecutionConfigurationStrategy.FIXED.createConfiguration(parameters);
        System.out.println("platform " + System.getenv("platformIndex") + ": parallelism " + pool.getParallelism()
                + ", max pool " + pool.getMaxPoolSize() + ", minimum runnable " + pool.getMinimumRunnable());
    }
}
