// Stand-in for Minecraft 1.21.1 (chat components): only the members the mod calls, plain working bodies.
package net.minecraft.network.chat;

import net.minecraft.locale.Language;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MutableComponent implements Component {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");

    // Either literal text, or a translation key with optional fallback and arguments.
    private final String text;
    private final String key;
    private final String fallback;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String text, String key, String fallback, Object[] args) {
        this.text = text;
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(text != null ? text : translate());
        for (Component sibling : siblings) {
            out.append(sibling.getString());
        }
        return out.toString();
    }

    // Fills %s, %n$s and %% like the game; a malformed pattern is shown as it is.
    private String translate() {
        Language language = Language.getInstance();
        String format = fallback == null ? language.getOrDefault(key) : language.getOrDefault(key, fallback);
        Matcher m = FORMAT.matcher(format);
        StringBuilder out = new StringBuilder();
        int next = 0;
        int pos = 0;
        while (m.find(pos)) {
            out.append(format, pos, m.start());
            pos = m.end();
            String type = m.group(2);
            if (type.equals("%") && m.group(0).equals("%%")) {
                out.append('%');
                continue;
            }
            if (!type.equals("s")) {
                return format;
            }
            int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            if (index < 0 || index >= args.length) {
                return format;
            }
            Object arg = args[index];
            out.append(arg instanceof Component c ? c.getString() : String.valueOf(arg));
        }
        out.append(format.substring(pos));
        return out.toString();
    }

    @Override
    public String toString() {
        // Plain text here; the game's toString instead describes the contents, style and siblings,
        // so it is no source of display text.
        return getString();
    }
}
