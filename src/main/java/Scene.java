// The scene's marker actor, hidden when a mission starts or restarts.
public final class Scene {

    /**
     * One marker serves the whole run; reset only hides it and never replaces it.
     */
    public static Actor marker = new Actor();

    public static void reset() {
        marker.visible = false;
    }
}
