// Stand-in for Minecraft 1.21.1 (DataComponentType): only the members the mod calls, plain working bodies.
package net.minecraft.core.component;

/** Identifies one typed component of an item stack; compared by identity. */
public interface DataComponentType<T> {
    static <T> Builder<T> builder() {
        return new Builder<>();
    }

    class Builder<T> {
        public DataComponentType<T> build() {
            return new DataComponentType<T>() {
                @Override
                public String toString() {
                    // Minecraft prints the registered id instead.
                    return "DataComponentType@" + Integer.toHexString(System.identityHashCode(this));
                }
            };
        }
    }
}
