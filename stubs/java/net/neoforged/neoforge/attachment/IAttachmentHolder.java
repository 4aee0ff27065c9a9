// Stand-in for NeoForge 21.1 (data attachments): only the members the mod calls, plain working bodies.
package net.neoforged.neoforge.attachment;

import java.util.function.Supplier;

public interface IAttachmentHolder {
    /** Returns the attached value, creating the type's default on first access. */
    <T> T getData(AttachmentType<T> type);

    default <T> T getData(Supplier<AttachmentType<T>> type) {
        return getData(type.get());
    }
}
