/*
 * Holds a VAST source and the settings the server sent with it, each in a final field set once by
 * the constructor.
 */
package com.peltabex.mediation.caching.vast;

/**
 * One VAST ad to parse (inline XML or a tag URL) and what the server said of it.
 */
public class ModelParsingInfo {
    /**
     * Either raw VAST XML or a URL of it; the field itself does not say which.
     */
    public final String xmlOrUrl;
    public final boolean shouldValidateSchema;
    /** How long parsing, wrappers followed included, may take, in milliseconds. */
    public final long processingTimeout;
    public final int providerId;
    /**
     * The array is stored as given, not copied, so later changes to the caller's array show here.
     */
    public final int[] targetedZones;
    public final String serveId;
    /**
     * Boxed, unlike the int fields, so campaignId and ttl can be null when no value is held.
     */
    public final Integer campaignId;
    public final Integer ttl;
    public final boolean shouldShowPostroll;
    public final String endcardScript;
    public final String callToAction;
    public final int closeButtonDelay;

    public ModelParsingInfo(String xmlOrUrl, boolean shouldValidateSchema, long processingTimeout, int providerId,
                            int[] targetedZones, String serveId, Integer campaignId, Integer ttl,
                            boolean shouldShowPostroll, String endcardScript, String callToAction, int closeButtonDelay) {
        this.xmlOrUrl = xmlOrUrl;
        this.shouldValidateSchema = shouldValidateSchema;
        this.processingTimeout = processingTimeout;
        this.providerId = providerId;
        this.targetedZones = targetedZones;
        this.serveId = serveId;
        this.campaignId = campaignId;
        this.ttl = ttl;
        this.shouldShowPostroll = shouldShowPostroll;
        this.endcardScript = endcardScript;
        this.callToAction = callToAction;
        this.closeButtonDelay = closeButtonDelay;
    }
}
