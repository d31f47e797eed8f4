package com.peltabex.mediation.caching;

/**
 * How a file came into the cache: downloaded ahead of need, when it was asked for, or not at all.
 */
public enum CachingType {
    PRE_CACHING,
    ON_DEMAND,
    NO_CACHING
}
