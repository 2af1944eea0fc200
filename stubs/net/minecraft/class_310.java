// Stand-in for Minecraft's game client (intermediary name): the running client and its player.
package net.minecraft;

public class class_310 {
    private static class_310 running;

    /** The player entity, null while no world is joined. */
    public class_1297 field_1724;

    /** A client that is created becomes the running one, as the game's single client does. */
    public class_310() {
        running = this;
    }

    public static class_310 method_1551() {
        return running;
    }
}
