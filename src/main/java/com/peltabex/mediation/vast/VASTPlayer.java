package com.peltabex.mediation.vast;

/**
 * The player that shows a cached VAST ad.
 */
public class VASTPlayer {
}
