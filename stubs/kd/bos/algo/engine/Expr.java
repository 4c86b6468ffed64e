package kd.bos.algo.engine;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.algo.DataType;

/**
 * Stand-in for the host platform's DataSet engines: the expression language of select, filter,
 * addField and join select. An expression is parsed once against a {@link Scope} (column names
 * resolve to row positions) and then evaluated per row (an Object[]).
 * <p>
 * Syntax: column names; literals {@code 12} (Integer), {@code 12L} (Long), {@code 1.5}
 * (BigDecimal), {@code 'text'} ({@code ''} inside is a quote), {@code null}; {@code + - * /}
 * (BigDecimal arithmetic, division with scale 10 or more HALF_UP, a null operand gives null, {@code +}
 * with a String operand concatenates); {@code = == != <> > < >= <=} (null compares false);
 * {@code and or not}; {@code x [not] in (...)}; {@code x is [not] null};
 * {@code case when c then a ... else b end}; {@code cast(x as String|Long|Integer|BigDecimal)};
 * {@code concat(a, b, ...)}; parentheses. Keywords and function names ignore case.
 * A select item is an expression with an optional alias ({@code expr as name} or {@code expr name}).
 */
public abstract class Expr {

    /** Resolves column names of the rows an expression is evaluated on. */
    public interface Scope {
        /** The row position of a column, or -1. */
        int indexOf(String name);

        String nameAt(int index);

        DataType typeAt(int index);
    }

    /** A parsed select item: expression and output name. */
    public static final class Item {
        public final Expr expr;
        public final String name;

        Item(Expr expr, String name) {
            this.expr = expr;
            this.name = name;
        }
    }

    public abstract Object eval(Object[] row);

    /** The static type of the result, or null when it cannot be told before evaluation. */
    public DataType type() {
        return null;
    }

    /** The row position when this expression is a bare column, else -1. */
    public int column() {
        return -1;
    }

    /** Parses a filter (or any single expression). */
    public static Expr parse(String text, Scope scope) {
        Parser p = new Parser(text, scope);
        Expr e = p.expr();
        p.expectEnd();
        return e;
    }

    /** Parses select items: each string may hold several items separated by top-level commas. */
    public static List<Item> parseItems(String[] texts, Scope scope) {
        List<Item> items = new ArrayList<>();
        for (String text : texts) {
            Parser p = new Parser(text, scope);
            do {
                items.add(p.item());
            } while (p.accept(","));
            p.expectEnd();
        }
        return items;
    }

    public static boolean truth(Object v) {
        return Boolean.TRUE.equals(v);
    }

    // ------------------------------------------------------------------ tokens and parser

    private static final class Tok {
        final char kind; // n number, s string, i identifier, o operator, e end
        final String text;
        final int start;
        final int end;

        Tok(char kind, String text, int start, int end) {
            this.kind = kind;
            this.text = text;
            this.start = start;
            this.end = end;
        }
    }

    private static final class Parser {
        private final String src;
        private final Scope scope;
        private final List<Tok> toks = new ArrayList<>();
        private int p;

        Parser(String src, Scope scope) {
            this.src = src;
            this.scope = scope;
            tokenize();
        }

        private void tokenize() {
            int i = 0;
            int n = src.length();
            while (i < n) {
                char c = src.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '\'') {
                    StringBuilder sb = new StringBuilder();
                    int j = i + 1;
                    while (true) {
                        if (j >= n) {
                            throw error("unterminated string", i);
                        }
                        char d = src.charAt(j);
                        if (d == '\'') {
                            if (j + 1 < n && src.charAt(j + 1) == '\'') {
                                sb.append('\'');
                                j += 2;
                                continue;
                            }
                            break;
                        }
                        sb.append(d);
                        j++;
                    }
                    toks.add(new Tok('s', sb.toString(), i, j + 1));
                    i = j + 1;
                } else if (Character.isDigit(c)) {
                    int j = i;
                    while (j < n && (Character.isDigit(src.charAt(j)) || src.charAt(j) == '.')) {
                        j++;
                    }
                    if (j < n && (src.charAt(j) == 'L' || src.charAt(j) == 'l')) {
                        j++;
                    }
                    toks.add(new Tok('n', src.substring(i, j), i, j));
                    i = j;
                } else if (Character.isLetter(c) || c == '_') {
                    int j = i;
                    while (j < n && (Character.isLetterOrDigit(src.charAt(j)) || src.charAt(j) == '_'
                            || src.charAt(j) == '.')) {
                        j++;
                    }
                    toks.add(new Tok('i', src.substring(i, j), i, j));
                    i = j;
                } else {
                    String two = i + 1 < n ? src.substring(i, i + 2) : "";
                    if ("==".equals(two) || "!=".equals(two) || "<>".equals(two) || ">=".equals(two)
                            || "<=".equals(two)) {
                        toks.add(new Tok('o', two, i, i + 2));
                        i += 2;
                    } else if ("=<>+-*/(),".indexOf(c) >= 0) {
                        toks.add(new Tok('o', String.valueOf(c), i, i + 1));
                        i++;
                    } else {
                        throw error("unexpected character '" + c + "'", i);
                    }
                }
            }
            toks.add(new Tok('e', "", n, n));
        }

        private IllegalArgumentException error(String msg, int at) {
            return new IllegalArgumentException(msg + " at " + at + " in expression: " + src);
        }

        private Tok peek() {
            return toks.get(p);
        }

        private boolean isKw(Tok t, String kw) {
            return t.kind == 'i' && t.text.equalsIgnoreCase(kw);
        }

        private boolean atKw(String kw) {
            return isKw(peek(), kw);
        }

        /** Consumes the operator or keyword when it is next. */
        boolean accept(String s) {
            Tok t = peek();
            if ((t.kind == 'o' && t.text.equals(s)) || isKw(t, s)) {
                p++;
                return true;
            }
            return false;
        }

        private void expect(String s) {
            if (!accept(s)) {
                throw error("expected '" + s + "' but found '" + peek().text + "'", peek().start);
            }
        }

        void expectEnd() {
            if (peek().kind != 'e') {
                throw error("unexpected '" + peek().text + "'", peek().start);
            }
        }

        Item item() {
            int start = peek().start;
            Expr e = expr();
            int end = toks.get(p - 1).end;
            String name;
            if (accept("as")) {
                name = ident();
            } else if (peek().kind == 'i') {
                name = ident();
            } else if (e.column() >= 0) {
                name = scope.nameAt(e.column());
            } else {
                name = src.substring(start, end).trim();
            }
            return new Item(e, name);
        }

        private String ident() {
            Tok t = peek();
            if (t.kind != 'i') {
                throw error("expected a name but found '" + t.text + "'", t.start);
            }
            p++;
            return t.text;
        }

        Expr expr() {
            Expr e = and();
            while (accept("or")) {
                e = new Logic(false, e, and());
            }
            return e;
        }

        private Expr and() {
            Expr e = not();
            while (accept("and")) {
                e = new Logic(true, e, not());
            }
            return e;
        }

        private Expr not() {
            if (accept("not")) {
                return new Not(not());
            }
            return comparison();
        }

        private Expr comparison() {
            Expr left = additive();
            Tok t = peek();
            if (t.kind == 'o' && ("=".equals(t.text) || "==".equals(t.text) || "!=".equals(t.text)
                    || "<>".equals(t.text) || ">".equals(t.text) || "<".equals(t.text) || ">=".equals(t.text)
                    || "<=".equals(t.text))) {
                p++;
                return new Compare(t.text, left, additive());
            }
            if (accept("is")) {
                boolean negate = accept("not");
                expect("null");
                return new IsNull(left, negate);
            }
            boolean negate = false;
            if (atKw("not") && isKw(toks.get(p + 1), "in")) {
                p++;
                negate = true;
            }
            if (accept("in")) {
                expect("(");
                List<Expr> list = new ArrayList<>();
                if (!accept(")")) {
                    do {
                        list.add(additive());
                    } while (accept(","));
                    expect(")");
                }
                return new In(left, list, negate);
            }
            return left;
        }

        private Expr additive() {
            Expr e = multiplicative();
            while (true) {
                if (accept("+")) {
                    e = new Arith('+', e, multiplicative());
                } else if (accept("-")) {
                    e = new Arith('-', e, multiplicative());
                } else {
                    return e;
                }
            }
        }

        private Expr multiplicative() {
            Expr e = unary();
            while (true) {
                if (accept("*")) {
                    e = new Arith('*', e, unary());
                } else if (accept("/")) {
                    e = new Arith('/', e, unary());
                } else {
                    return e;
                }
            }
        }

        private Expr unary() {
            if (accept("-")) {
                Expr e = unary();
                if (e instanceof Const && ((Const) e).value instanceof Number) {
                    Object v = ((Const) e).value;
                    Object neg = v instanceof Integer ? (Object) (-(Integer) v)
                            : v instanceof Long ? (Object) (-(Long) v) : Values.toDecimal(v).negate();
                    return new Const(neg, e.type());
                }
                return new Arith('-', new Const(0, DataType.IntegerType), e);
            }
            return primary();
        }

        private Expr primary() {
            Tok t = peek();
            if (t.kind == 'n') {
                p++;
                return number(t.text);
            }
            if (t.kind == 's') {
                p++;
                return new Const(t.text, DataType.StringType);
            }
            if (accept("(")) {
                Expr e = expr();
                expect(")");
                return e;
            }
            if (t.kind != 'i') {
                throw error("unexpected '" + t.text + "'", t.start);
            }
            if (accept("null")) {
                return new Const(null, null);
            }
            if (accept("case")) {
                return caseExpr();
            }
            p++;
            if (accept("(")) {
                return function(t);
            }
            int idx = scope.indexOf(t.text);
            if (idx < 0) {
                throw error("unknown field '" + t.text + "'", t.start);
            }
            return new Column(idx, scope.typeAt(idx));
        }

        private Expr number(String text) {
            if (text.endsWith("L") || text.endsWith("l")) {
                return new Const(Long.parseLong(text.substring(0, text.length() - 1)), DataType.LongType);
            }
            if (text.contains(".")) {
                return new Const(new BigDecimal(text), DataType.BigDecimalType);
            }
            long v = Long.parseLong(text);
            if (v > Integer.MAX_VALUE) {
                return new Const(v, DataType.LongType);
            }
            return new Const((int) v, DataType.IntegerType);
        }

        private Expr caseExpr() {
            List<Expr> whens = new ArrayList<>();
            List<Expr> thens = new ArrayList<>();
            Expr otherwise = null;
            while (accept("when")) {
                whens.add(expr());
                expect("then");
                thens.add(expr());
            }
            if (accept("else")) {
                otherwise = expr();
            }
            expect("end");
            return new Case(whens, thens, otherwise);
        }

        private Expr function(Tok name) {
            String fn = name.text.toLowerCase(Locale.ROOT);
            if ("cast".equals(fn)) {
                Expr arg = expr();
                expect("as");
                String type = ident();
                expect(")");
                return new Cast(arg, type);
            }
            if ("concat".equals(fn)) {
                List<Expr> args = new ArrayList<>();
                if (!accept(")")) {
                    do {
                        args.add(expr());
                    } while (accept(","));
                    expect(")");
                }
                return new Concat(args);
            }
            throw error("unknown function '" + name.text + "'", name.start);
        }
    }

    // ------------------------------------------------------------------ nodes

    private static final class Const extends Expr {
        private final Object value;
        private final DataType type;

        Const(Object value, DataType type) {
            this.value = value;
            this.type = type;
        }

        @Override
        public Object eval(Object[] row) {
            return value;
        }

        @Override
        public DataType type() {
            return type;
        }
    }

    private static final class Column extends Expr {
        private final int index;
        private final DataType type;

        Column(int index, DataType type) {
            this.index = index;
            this.type = type;
        }

        @Override
        public Object eval(Object[] row) {
            return row[index];
        }

        @Override
        public DataType type() {
            return type;
        }

        @Override
        public int column() {
            return index;
        }
    }

    private static final class Arith extends Expr {
        private final char op;
        private final Expr left;
        private final Expr right;

        Arith(char op, Expr left, Expr right) {
            this.op = op;
            this.left = left;
            this.right = right;
        }

        @Override
        public Object eval(Object[] row) {
            Object a = left.eval(row);
            Object b = right.eval(row);
            if (a == null || b == null) {
                return null;
            }
            if (op == '+' && (a instanceof String || b instanceof String)) {
                return Values.toText(a) + Values.toText(b);
            }
            BigDecimal x = Values.toDecimal(a);
            BigDecimal y = Values.toDecimal(b);
            switch (op) {
                case '+':
                    return x.add(y);
                case '-':
                    return x.subtract(y);
                case '*':
                    return x.multiply(y);
                default:
                    if (y.signum() == 0) {
                        return null;
                    }
                    return x.divide(y, Math.max(10, x.scale()), RoundingMode.HALF_UP);
            }
        }

        @Override
        public DataType type() {
            DataType a = left.type();
            DataType b = right.type();
            if (op == '+' && (a == DataType.StringType || b == DataType.StringType)) {
                return DataType.StringType;
            }
            return a == null || b == null ? null : DataType.BigDecimalType;
        }
    }

    private static final class Compare extends Expr {
        private final String op;
        private final Expr left;
        private final Expr right;

        Compare(String op, Expr left, Expr right) {
            this.op = op;
            this.left = left;
            this.right = right;
        }

        @Override
        public Object eval(Object[] row) {
            Object a = left.eval(row);
            Object b = right.eval(row);
            if (a == null || b == null) {
                return false;
            }
            int c = Values.compare(a, b);
            switch (op) {
                case "=":
                case "==":
                    return c == 0;
                case "!=":
                case "<>":
                    return c != 0;
                case ">":
                    return c > 0;
                case "<":
                    return c < 0;
                case ">=":
                    return c >= 0;
                default:
                    return c <= 0;
            }
        }

        @Override
        public DataType type() {
            return DataType.BooleanType;
        }
    }

    private static final class Logic extends Expr {
        private final boolean and;
        private final Expr left;
        private final Expr right;

        Logic(boolean and, Expr left, Expr right) {
            this.and = and;
            this.left = left;
            this.right = right;
        }

        @Override
        public Object eval(Object[] row) {
            boolean a = truth(left.eval(row));
            if (and ? !a : a) {
                return a;
            }
            return truth(right.eval(row));
        }

        @Override
        public DataType type() {
            return DataType.BooleanType;
        }
    }

    private static final class Not extends Expr {
        private final Expr arg;

        Not(Expr arg) {
            this.arg = arg;
        }

        @Override
        public Object eval(Object[] row) {
            return !truth(arg.eval(row));
        }

        @Override
        public DataType type() {
            return DataType.BooleanType;
        }
    }

    private static final class IsNull extends Expr {
        private final Expr arg;
        private final boolean negate;

        IsNull(Expr arg, boolean negate) {
            this.arg = arg;
            this.negate = negate;
        }

        @Override
        public Object eval(Object[] row) {
            return (arg.eval(row) == null) != negate;
        }

        @Override
        public DataType type() {
            return DataType.BooleanType;
        }
    }

    private static final class In extends Expr {
        private final Expr arg;
        private final List<Expr> list;
        private final boolean negate;

        In(Expr arg, List<Expr> list, boolean negate) {
            this.arg = arg;
            this.list = list;
            this.negate = negate;
        }

        @Override
        public Object eval(Object[] row) {
            Object v = arg.eval(row);
            if (v == null) {
                return false;
            }
            for (Expr e : list) {
                Object x = e.eval(row);
                if (x != null && Values.compare(v, x) == 0) {
                    return !negate;
                }
            }
            return negate;
        }

        @Override
        public DataType type() {
            return DataType.BooleanType;
        }
    }

    private static final class Case extends Expr {
        private final List<Expr> whens;
        private final List<Expr> thens;
        private final Expr otherwise;
        private final DataType type;

        Case(List<Expr> whens, List<Expr> thens, Expr otherwise) {
            this.whens = whens;
            this.thens = thens;
            this.otherwise = otherwise;
            List<Expr> branches = new ArrayList<>(thens);
            if (otherwise != null) {
                branches.add(otherwise);
            }
            this.type = common(branches);
        }

        /** String if any branch is String; the widest number type if all are numbers; else unknown. */
        private static DataType common(List<Expr> branches) {
            DataType result = null;
            for (Expr e : branches) {
                DataType t = e.type();
                if (t == null) {
                    if (e instanceof Const) {
                        continue;
                    }
                    return null;
                }
                if (t == DataType.StringType) {
                    return t;
                }
                if (result == null || result == t) {
                    result = t;
                } else if (Values.isNumeric(result) && Values.isNumeric(t)) {
                    result = rank(t) > rank(result) ? t : result;
                } else {
                    return null;
                }
            }
            return result;
        }

        private static int rank(DataType t) {
            return t == DataType.IntegerType ? 0 : t == DataType.LongType ? 1 : 2;
        }

        @Override
        public Object eval(Object[] row) {
            for (int i = 0; i < whens.size(); i++) {
                if (truth(whens.get(i).eval(row))) {
                    return Values.coerce(thens.get(i).eval(row), type);
                }
            }
            return otherwise == null ? null : Values.coerce(otherwise.eval(row), type);
        }

        @Override
        public DataType type() {
            return type;
        }
    }

    private static final class Cast extends Expr {
        private final Expr arg;
        private final DataType type;

        Cast(Expr arg, String typeName) {
            this.arg = arg;
            switch (typeName.toLowerCase(Locale.ROOT)) {
                case "string":
                case "varchar":
                    type = DataType.StringType;
                    break;
                case "long":
                case "bigint":
                    type = DataType.LongType;
                    break;
                case "integer":
                case "int":
                    type = DataType.IntegerType;
                    break;
                case "bigdecimal":
                case "decimal":
                    type = DataType.BigDecimalType;
                    break;
                default:
                    throw new IllegalArgumentException("unknown cast type " + typeName);
            }
        }

        @Override
        public Object eval(Object[] row) {
            Object v = arg.eval(row);
            switch (type) {
                case StringType:
                    return Values.toText(v);
                case LongType:
                    return Values.toLong(v);
                case IntegerType:
                    return Values.toInteger(v);
                default:
                    return Values.toDecimal(v);
            }
        }

        @Override
        public DataType type() {
            return type;
        }
    }

    private static final class Concat extends Expr {
        private final List<Expr> args;

        Concat(List<Expr> args) {
            this.args = args;
        }

        @Override
        public Object eval(Object[] row) {
            StringBuilder sb = new StringBuilder();
            for (Expr e : args) {
                Object v = e.eval(row);
                if (v != null) {
                    sb.append(Values.toText(v));
                }
            }
            return sb.toString();
        }

        @Override
        public DataType type() {
            return DataType.StringType;
        }
    }
}
