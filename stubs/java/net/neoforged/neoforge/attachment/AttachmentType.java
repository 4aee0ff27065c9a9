// Stand-in for NeoForge 21.1 (data attachments): only the members the mod calls, plain working bodies.
package net.neoforged.neoforge.attachment;

import java.util.function.Function;
import java.util.function.Supplier;

public final class AttachmentType<T> {
    private final Function<IAttachmentHolder, T> defaultValueSupplier;

    private AttachmentType(Builder<T> builder) {
        this.defaultValueSupplier = builder.defaultValueSupplier;
    }

    public static <T> Builder<T> builder(Supplier<T> defaultValueSupplier) {
        return new Builder<>(holder -> defaultValueSupplier.get());
    }

    /** Stand-in hook: the value a holder gets on first access. */
    public T createDefault(IAttachmentHolder holder) {
        return defaultValueSupplier.apply(holder);
    }

    public static class Builder<T> {
        private final Function<IAttachmentHolder, T> defaultValueSupplier;

        private Builder(Function<IAttachmentHolder, T> defaultValueSupplier) {
            this.defaultValueSupplier = defaultValueSupplier;
        }

        public AttachmentType<T> build() {
            return new AttachmentType<>(this);
        }
    }
}
