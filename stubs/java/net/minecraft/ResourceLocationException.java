// Stand-in for Minecraft 1.21.1 (ResourceLocationException): only the members the mod calls, plain working bodies.
package net.minecraft;

public class ResourceLocationException extends RuntimeException {
    public ResourceLocationException(String message) {
        super(message);
    }
}
