// Stand-in for NeoForge 21.1 (IConfigSpec): only the members the mod calls, plain working bodies.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import org.jetbrains.annotations.Nullable;

/** What ConfigTracker needs from a spec: check and fix a loaded file, then take its values. */
public interface IConfigSpec {
    /** True when every entry is present, of the right type and in range. */
    boolean isCorrect(CommentedConfig config);

    /** Adds missing entries (with comments) and resets invalid ones to their default. */
    void correct(CommentedConfig config);

    /** Serves values from this config from now on; null unloads. */
    void acceptConfig(@Nullable CommentedConfig config);
}
