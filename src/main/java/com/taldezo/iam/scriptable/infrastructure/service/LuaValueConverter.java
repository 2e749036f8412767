/*
 * Bridges Java and Lua values in both directions for the interpreter. toLua builds the
 * iam.input_map table from the mapped inputs, and toOutputMap turns the entry function's result
 * back into Java values. The reverse direction walks tables recursively, tracking a path for error
 * messages and a nesting depth, and decides for each table whether it is a list or a map. Any
 * value that cannot be represented throws ConversionException, which the interpreter reports as a
 * script error.
 */
package com.taldezo.iam.scriptable.infrastructure.service;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Converts script inputs to Lua values and Lua results back to Java: String, Boolean, Long (a
 * number without fractional part), Double, List (a table with the keys 1 to n) and Map (a table
 * with string keys; an empty table is an empty Map).
 */
final class LuaValueConverter {

    // Deeper nesting is taken for a table that contains itself.
    private static final int MAX_DEPTH = 100;

    private LuaValueConverter() {
    }

    static LuaValue toLua(Object value) {
        if (value == null) {
            return LuaValue.NIL;
        } else if (value instanceof String s) {
            return LuaValue.valueOf(s);
        } else if (value instanceof Boolean b) {
            return LuaValue.valueOf(b);
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            // Small integer types fit a Lua integer directly.
            return LuaValue.valueOf(((Number) value).intValue());
        } else if (value instanceof Long l) {
            // A Long within int range becomes a Lua integer; a larger one, e.g. 5000000000,
            // becomes a double, which is exact only up to 2^53.
            return l == l.intValue() ? LuaValue.valueOf(l.intValue()) : LuaValue.valueOf(l.doubleValue());
        } else if (value instanceof Number n) {
            // Other Number types, such as BigDecimal, pass as doubles.
            return LuaValue.valueOf(n.doubleValue());
        } else if (value instanceof Map<?, ?> map) {
            LuaTable table = new LuaTable();
            // Keys become strings; a null value maps to nil, which leaves that key out of the
            // table.
            map.forEach((k, v) -> table.set(String.valueOf(k), toLua(v)));
            return table;
        } else if (value instanceof Collection<?> collection) {
            LuaTable table = new LuaTable();
            int index = 1;
            for (Object element : collection) {
                // Elements take indexes from 1; a null element leaves a hole at its index.
                table.set(index++, toLua(element));
            }
            return table;
        }
        // Any other object reaches Lua as its toString text.
        return LuaValue.valueOf(String.valueOf(value));
    }

    /**
     * @throws ConversionException if the value is not nil and not a table with string keys
     */
    static Map<String, Object> toOutputMap(LuaValue value) {
        // A nil result, e.g. from an entry function that returns nothing, means no outputs.
        if (value.isnil()) {
            return Collections.emptyMap();
        }
        Object converted = fromLua(value, "", 0);
        if (!(converted instanceof Map<?, ?>)) {
            // Returning {1, 2} reports "a table with number keys"; returning 5 reports "a number".
            throw new ConversionException("The script must return a table with string keys, but returned a "
                    + value.typename() + (converted instanceof List ? " with number keys" : ""));
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> map = (Map<String, Object>) converted;
        return map;
    }

    private static Object fromLua(LuaValue value, String path, int depth) {
        return switch (value.type()) {
            case LuaValue.TBOOLEAN -> value.toboolean();
            case LuaValue.TSTRING -> value.tojstring();
            // fromLuaNumber decides between Long and Double.
            case LuaValue.TNUMBER -> fromLuaNumber(value.todouble(), path);
            case LuaValue.TTABLE -> fromLuaTable(value.checktable(), path, depth + 1);
            // Functions, userdata and coroutines cannot be returned; nil never reaches here,
            // because table iteration skips nil values and toOutputMap handles a nil result first.
            default -> throw new ConversionException("Output '" + path + "' is a " + value.typename()
                    + ", which cannot be returned");
        };
    }

    private static Object fromLuaNumber(double number, String path) {
        if (Double.isNaN(number) || Double.isInfinite(number)) {
            throw new ConversionException("Output '" + path + "' is not a finite number");
        }
        // 3.0 becomes 3L and 2.5 stays a Double; whole numbers of magnitude 2^63 or more also stay
        // Double because a long cannot hold them.
        if (number == Math.rint(number) && Math.abs(number) < 0x1p63) {
            return (long) number;
        }
        return number;
    }

    private static Object fromLuaTable(LuaTable table, String path, int depth) {
        // The top-level table is depth 1 and each nested table adds 1, so a table that contains
        // itself fails at depth 101 instead of recursing without end.
        if (depth > MAX_DEPTH) {
            throw new ConversionException("A returned table is nested more than " + MAX_DEPTH + " levels deep");
        }
        Map<String, Object> stringKeyed = new LinkedHashMap<>();
        TreeMap<Integer, Object> indexed = new TreeMap<>();
        // next(nil) starts the iteration; each returned key is passed back to get the following
        // pair.
        LuaValue key = LuaValue.NIL;
        while (true) {
            Varargs next = table.next(key);
            key = next.arg1();
            if (key.isnil()) {
                break;
            }
            // String keys stay strings even when they look like numbers, so a key "1" is a map
            // entry.
            if (key.type() == LuaValue.TSTRING) {
                String name = key.tojstring();
                stringKeyed.put(name, fromLua(next.arg(2), path.isEmpty() ? name : path + "." + name, depth));
            } else if (key.type() == LuaValue.TNUMBER && key.isint() && key.toint() > 0) {
                int index = key.toint();
                // The element's path gets its index, e.g. 'roles[2]'.
                indexed.put(index, fromLua(next.arg(2), path + "[" + index + "]", depth));
            } else {
                throw new ConversionException("Output '" + path + "' has a key that is neither a string nor a list index");
            }
        }
        // A table with no entries also lands here and becomes an empty map.
        if (indexed.isEmpty()) {
            return stringKeyed;
        }
        // Distinct positive keys form exactly 1 to n when the largest equals the count: keys 1, 2
        // and 4 give last key 4 but size 3, so they are rejected.
        if (!stringKeyed.isEmpty() || indexed.lastKey() != indexed.size()) {
            throw new ConversionException("Output '" + path + "' mixes list and map entries or is a list with gaps");
        }
        // TreeMap yields the values in ascending index order.
        return new ArrayList<>(indexed.values());
    }

    /**
     * A Lua value that cannot be returned to Java.
     */
    static final class ConversionException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        ConversionException(String message) {
            super(message);
        }
    }
}
