package dev.dorravo.visual;

/**
 * Setters for a baked quad's four packed-UV values.
 */
public interface BakedQuadMut {
    /**
     * Suffixes 0 to 3 each pick one of the quad's four packed-UV values.
     */
    void dorravo$setPackedUV0(long v);
    void dorravo$setPackedUV1(long v);
    void dorravo$setPackedUV2(long v);
    void dorravo$setPackedUV3(long v);
}
