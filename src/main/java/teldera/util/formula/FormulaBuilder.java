package teldera.util.formula;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Fluent builder for formula JSON definitions.
 * <pre>{@code
 * FormulaBuilder.inputs("a","b","c")
 *     .flat("a+b*c")
 *     .build();
 *
 * FormulaBuilder.inputs("a","b","c")
 *     .mixed()
 *         .flat("a")
 *           .cond("a==0").flat("c").exit()
 *           .ifelse("b>0","a*b","-a")
 *     .exit()
 *     .build();
 * }</pre>
 * <p>
 * All strings passed to {@code cond}, {@code ifelse} and formula-position expressions
 * have a {@code #} prefix added automatically before every input/cache name.
 * <p>
 * Block pattern: {@code mixed()}/{@code chain()} open a block; its {@code exit()} writes
 * the collected JSON into the parent and returns it: the builder itself for blocks
 * opened on the builder, otherwise the enclosing block.
 */
public final class FormulaBuilder {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    final JsonObject root = new JsonObject();
    final Set<String> knownNames = new LinkedHashSet<>();

    private FormulaBuilder() {}

    // ============ Static factories ============

    public static FormulaBuilder inputs(String... names) {
        FormulaBuilder b = new FormulaBuilder();
        JsonArray arr = new JsonArray();
        for (String n : names) {
            arr.add(n);
            b.knownNames.add(n);
        }
        b.root.add("inputs", arr);
        return b;
    }

    public static FormulaBuilder input(int count) {
        FormulaBuilder b = new FormulaBuilder();
        b.root.addProperty("input", count);
        return b;
    }

    // ============ Configuration ============

    public FormulaBuilder caches(String... names) {
        JsonArray arr = new JsonArray();
        for (String n : names) {
            arr.add(n);
            knownNames.add(n);
        }
        root.add("caches", arr);
        return this;
    }

    public FormulaBuilder cache(int count) {
        root.addProperty("cache", count);
        return this;
    }

    public FormulaBuilder output(String var) {
        root.addProperty("output", addHashes(var));
        return this;
    }

    // ============ Flat ============

    public FormulaBuilder flat(String formula) {
        root.addProperty("formula", addHashes(formula));
        return this;
    }

    // ============ ArrayFormula (multi-expression) ============

    public FormulaBuilder array(String... formulas) {
        JsonArray arr = new JsonArray();
        for (String f : formulas)
            arr.add(addHashes(f));
        root.add("formula", arr);
        return this;
    }

    // ============ If/Else ============

    public FormulaBuilder ifelse(String condition, String ifFormula, String elseFormula) {
        JsonObject obj = new JsonObject();
        obj.addProperty("if", addHashes(condition));
        obj.addProperty("formula", addHashes(ifFormula));
        obj.addProperty("else", addHashes(elseFormula));
        root.add("formula", obj);
        return this;
    }

    // ============ Mixed ============

    public MixedBlock<FormulaBuilder> mixed() {
        return new MixedBlock<>(this, this);
    }

    // ============ Chain ============

    public ChainBlock<FormulaBuilder> chain() {
        return new ChainBlock<>(this, this);
    }

    // ============ Output ============

    public String build() {
        return GSON.toJson(root);
    }

    public JsonFormula buildFormula() {
        return new JsonFormula(JsonParser.parseString(GSON.toJson(root)).getAsJsonObject());
    }

    // ============ Internal ============

    void setFormulaElement(JsonElement elem) {
        root.add("formula", elem);
    }

    /** Adds {@code #} prefix to all known identifiers in a string. */
    String addHashes(String s) {
        return addHashes(s, knownNames);
    }

    /** Creates a cond json object {@code {"condition":...,"formula":...}}. */
    JsonObject makeCondJson(String condition, String... formulas) {
        JsonObject e = new JsonObject();
        e.addProperty("condition", addHashes(condition));
        if(formulas.length == 1)
            e.addProperty("formula", addHashes(formulas[0]));
        else {
            JsonArray arr = new JsonArray();
            for (String f : formulas) arr.add(addHashes(f));
            e.add("formula", arr);
        }
        return e;
    }

    /**
     * Replaces every whole identifier occurrence in {@code s} with {@code #name}.
     * Already prefixed occurrences ({@code #name}) are skipped.
     * Names are matched longest-first.
     */
    static String addHashes(String s, Set<String> names) {
        if (names.isEmpty()) return s;
        // longest-first ordering
        String[] sorted = names.stream()
                .sorted((a, b) -> Integer.compare(b.length(), a.length()))
                .toArray(String[]::new);
        for (String n : sorted) {
            // Skip if already preceded by '#' or part of a bigger word
            s = s.replaceAll(
                    "(?<![a-zA-Z0-9_#])" +
                    Pattern.quote(n) +
                    "(?![a-zA-Z0-9_])",
                    "#" + n);
        }
        return s;
    }

    // ============ Inner Blocks ============

    /**
     * Collects items and writes a JSON array into the parent upon {@link #exit()}.
     * Nestable: {@code exit()} on a nested {@code mixed()} delivers
     * the sub-array to the enclosing MixedBlock.
     */
    public final class MixedBlock<P> {
        private final FormulaBuilder root;
        private final P parent;
        private final JsonArray entries = new JsonArray();

        MixedBlock(FormulaBuilder root, P parent) {
            this.root = root;
            this.parent = parent;
        }

        private String h(String s) {
            return root.addHashes(s);
        }

        public MixedBlock<P> flat(String f) {
            entries.add(h(f));
            return this;
        }

        public MixedBlock<P> array(String... formulas) {
            JsonArray arr = new JsonArray();
            for(String f : formulas) arr.add(h(f));
            entries.add(arr);
            return this;
        }

        public MixedBlock<P> cond(String condition, String formula) {
            entries.add(root.makeCondJson(condition, formula));
            return this;
        }

        public CondBlock<MixedBlock<P>> cond(String condition) {
            return new CondBlock<>(root, this, condition);
        }

        public MixedBlock<P> ifelse(String condition, String ifFormula, String elseFormula) {
            JsonObject obj = new JsonObject();
            obj.addProperty("if", h(condition));
            obj.addProperty("formula", h(ifFormula));
            obj.addProperty("else", h(elseFormula));
            entries.add(obj);
            return this;
        }

        public ChainBlock<MixedBlock<P>> chain() {
            return new ChainBlock<>(root, this);
        }

        public MixedBlock<MixedBlock<P>> mixed() {
            return new MixedBlock<>(root, this);
        }

        /** Internal: accepts a finalized JsonElement from a nested CondBlock / ChainBlock / MixedBlock. */
        void accept(JsonElement elem) {
            entries.add(elem);
        }

        public P exit() {
            if (parent instanceof FormulaBuilder fb) fb.setFormulaElement(entries);
            else if (parent instanceof MixedBlock<?> mb) mb.accept(entries);
            else if (parent instanceof CondBlock<?> cb) cb.acceptBody(entries);
            else if (parent instanceof ChainBlock<?> ch) ch.acceptDefault(entries);
            return parent;
        }
    }

    /**
     * Collects a single CondFormula entry and delivers it to the parent upon {@link #exit()}.
     * Nestable: {@code exit()} on a nested {@code mixed()}
     * delivers the produced JsonElement via {@link #acceptBody}.
     */
    public final class CondBlock<P> {
        private final FormulaBuilder root;
        private final P parent;
        private final String condition;
        private JsonElement formulaElem;

        CondBlock(FormulaBuilder root, P parent, String condition) {
            this.root = root;
            this.parent = parent;
            this.condition = root.addHashes(condition);
        }

        public CondBlock<P> flat(String f) {
            formulaElem = new JsonPrimitive(root.addHashes(f));
            return this;
        }

        public CondBlock<P> array(String... formulas) {
            if(formulas.length == 1) { flat(formulas[0]); return this; }
            JsonArray arr = new JsonArray();
            for(String f : formulas) arr.add(root.addHashes(f));
            formulaElem = arr;
            return this;
        }

        public MixedBlock<CondBlock<P>> mixed() {
            return new MixedBlock<>(root, this);
        }

        /** Internal: accepts a finalized JsonElement as the cond body. */
        void acceptBody(JsonElement body) {
            this.formulaElem = body;
        }

        public P exit() {
            JsonObject entry = new JsonObject();
            entry.addProperty("condition", condition);
            entry.add("formula", formulaElem);
            if (parent instanceof MixedBlock<?> mb) mb.accept(entry);
            else if (parent instanceof ChainBlock<?> cb) cb.acceptCond(entry);
            return parent;
        }
    }

    /**
     * Collects ChainCondFormula entries + optional default fallback.
     * Nestable: {@code exit()} on a nested {@code mixed()} accepts the
     * MixedBlock's produced JsonElement as the default via {@link #acceptDefault}.
     */
    public final class ChainBlock<P> {
        private final FormulaBuilder root;
        private final P parent;
        private final JsonArray chainArr = new JsonArray();
        private JsonElement defaultElem;

        ChainBlock(FormulaBuilder root, P parent) {
            this.root = root;
            this.parent = parent;
        }

        public ChainBlock<P> cond(String condition, String formula) {
            chainArr.add(root.makeCondJson(condition, formula));
            return this;
        }

        public CondBlock<ChainBlock<P>> cond(String condition) {
            return new CondBlock<>(root, this, condition);
        }

        /** Internal: accepts a finalized CondFormula JSON entry. */
        void acceptCond(JsonObject entry) {
            chainArr.add(entry);
        }

        public ChainBlock<P> def(String formula) {
            defaultElem = new JsonPrimitive(root.addHashes(formula));
            return this;
        }

        public ChainBlock<P> defArray(String... formulas) {
            JsonArray arr = new JsonArray();
            for(String f : formulas) arr.add(root.addHashes(f));
            defaultElem = arr;
            return this;
        }

        public MixedBlock<ChainBlock<P>> defMixed() {
            return new MixedBlock<>(root, this);
        }

        /** Internal: accepts a finalized JsonElement as the default branch. */
        void acceptDefault(JsonElement elem) {
            defaultElem = elem;
        }

        public P exit() {
            JsonObject obj = new JsonObject();
            obj.add("chain", chainArr);
            if (defaultElem != null) obj.add("default", defaultElem);
            if (parent instanceof FormulaBuilder fb) fb.setFormulaElement(obj);
            else if (parent instanceof MixedBlock<?> mb) mb.accept(obj);
            return parent;
        }
    }
}
