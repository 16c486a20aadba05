// Stand-in for Xaero's HudModule (not served by any registry here): a HUD module with its current session and the box it was last pushed to.
package xaero.hud.module;

public class HudModule<S> {
    /** The on-screen box of the module; w and h are 0 until placed. */
    public static final class PushState {
        public int x;
        public int y;
        public int w;
        public int h;
    }

    private S currentSession;
    private final PushState pushState = new PushState();

    /** The session of the world now joined, or null. */
    public S getCurrentSession() { return currentSession; }

    public void setCurrentSession(S session) { currentSession = session; }

    public PushState getPushState() { return pushState; }
}
