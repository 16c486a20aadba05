// Stand-in for Xaero's region texture (not served by any registry here): counts the highlight-only uploads asked for.
package xaero.map.region.texture;

public class RegionTexture {
    public int highlightUploadRequests;

    public void requestHighlightOnlyUpload() {
        highlightUploadRequests++;
    }
}
