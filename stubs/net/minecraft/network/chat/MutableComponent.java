// Stand-in for Minecraft's net.minecraft.network.chat.MutableComponent: the one Component implementation, literal or translatable.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;
import net.minecraft.util.FormattedCharSequence;

/** Chat text whose style and siblings can be changed. The content is either a literal or a translation key with args. */
public final class MutableComponent implements Component {
    /** {@code %s}, {@code %<n>$s}, {@code %%}, or any other {@code %} directive (which makes the template unusable). */
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");

    private final String literal;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings;
    private Style style;

    private MutableComponent(String literal, String key, Object[] args, List<Component> siblings, Style style) {
        this.literal = literal;
        this.key = key;
        this.args = args;
        this.siblings = siblings;
        this.style = style;
    }

    static MutableComponent ofLiteral(String text) {
        return new MutableComponent(text, null, null, new ArrayList<>(), Style.EMPTY);
    }

    static MutableComponent ofTranslatable(String key, Object[] args) {
        return new MutableComponent(null, key, args == null ? new Object[0] : args.clone(), new ArrayList<>(), Style.EMPTY);
    }

    public MutableComponent append(Component sibling) {
        this.siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    /** Applies each format in turn to this component's style. */
    public MutableComponent withStyle(ChatFormatting... formats) {
        Style next = this.style;
        for (ChatFormatting format : formats) {
            next = next.applyFormat(format);
        }
        return setStyle(next);
    }

    /** Lays {@code style}'s set values over this component's style. */
    public MutableComponent withStyle(Style style) {
        return setStyle(style.applyTo(this.style));
    }

    public MutableComponent withStyle(UnaryOperator<Style> change) {
        return setStyle(change.apply(this.style));
    }

    @Override
    public Style getStyle() {
        return this.style;
    }

    @Override
    public List<Component> getSiblings() {
        // This stub returns a read-only view, so adding to the returned list throws
        // UnsupportedOperationException. Minecraft instead returns the component's own sibling
        // list, so changes made through it show up in the component. Code that adds siblings
        // through this list works in the game but not against this stub; append works in both.
        return Collections.unmodifiableList(this.siblings);
    }

    @Override
    public MutableComponent copy() {
        return new MutableComponent(this.literal, this.key, this.args, new ArrayList<>(this.siblings), this.style);
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder();
        visit(Style.EMPTY, (partStyle, text) -> out.append(text));
        return out.toString();
    }

    @Override
    public FormattedCharSequence getVisualOrderText() {
        List<FormattedCharSequence> parts = new ArrayList<>();
        visit(Style.EMPTY, (partStyle, text) -> parts.add(FormattedCharSequence.forward(text, partStyle)));
        return FormattedCharSequence.composite(parts);
    }

    @Override
    public String toString() {
        return getString();
    }

    /** Feeds every text part, in order, with its effective style. */
    private void visit(Style parent, BiConsumer<Style, String> out) {
        Style effective = this.style.applyTo(parent);
        if (this.key == null) {
            out.accept(effective, this.literal);
        } else {
            visitTranslation(effective, out);
        }
        for (Component sibling : this.siblings) {
            visitPart(sibling, effective, out);
        }
    }

    private static void visitPart(Object part, Style parent, BiConsumer<Style, String> out) {
        if (part instanceof MutableComponent component) {
            component.visit(parent, out);
        } else if (part instanceof Component component) {
            out.accept(component.getStyle().applyTo(parent), component.getString());
        } else {
            out.accept(parent, String.valueOf(part));
        }
    }

    /**
     * Splits the translated template into text and argument slots. A template with an unknown
     * directive or an argument number out of range is shown as it is.
     */
    private void visitTranslation(Style effective, BiConsumer<Style, String> out) {
        String template = Language.getInstance().getOrDefault(this.key);
        List<Object> pieces = new ArrayList<>();
        Matcher matcher = FORMAT.matcher(template);
        int textStart = 0;
        int nextArg = 0;
        while (matcher.find()) {
            if (matcher.start() > textStart) {
                pieces.add(template.substring(textStart, matcher.start()));
            }
            textStart = matcher.end();
            String type = matcher.group(2);
            if (matcher.group(0).equals("%%")) {
                pieces.add("%");
                continue;
            }
            if (!type.equals("s")) {
                out.accept(effective, template);
                return;
            }
            int index = matcher.group(1) == null ? nextArg++ : argNumber(matcher.group(1)) - 1;
            if (index < 0 || index >= this.args.length) {
                out.accept(effective, template);
                return;
            }
            pieces.add(new Slot(this.args[index]));
        }
        if (textStart < template.length()) {
            pieces.add(template.substring(textStart));
        }
        for (Object piece : pieces) {
            if (piece instanceof Slot slot) {
                visitPart(slot.arg(), effective, out);
            } else {
                out.accept(effective, (String) piece);
            }
        }
    }

    private static int argNumber(String digits) {
        try {
            return Integer.parseInt(digits);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** An argument's place in a split template. */
    private record Slot(Object arg) {
    }
}
