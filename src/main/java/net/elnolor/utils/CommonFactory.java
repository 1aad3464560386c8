/*
 * Hands each calling thread its own TransformerFactory. newInstance makes it on that thread's
 * first call, and later calls on the same thread get it back.
 */
package net.elnolor.utils;

import javax.xml.transform.TransformerFactory;

public final class CommonFactory {

    /**
     * A TransformerFactory is not thread-safe, so each thread keeps its own.
     */
    private static final ThreadLocal<TransformerFactory> transformerFactory = new ThreadLocal<TransformerFactory>() {
        @Override
        protected TransformerFactory initialValue() {
            return TransformerFactory.newInstance();
        }
    };

    private CommonFactory() {
    }

    public static TransformerFactory getInstanceTransformerFactory() {
        return transformerFactory.get();
    }
}
