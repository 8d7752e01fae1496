package com.jalverex.serdes.common.resolver.data;

/**
 * A record of data whose schema is to be found.
 *
 * @param <T> type of the data
 */
public interface Record<T> {
}
