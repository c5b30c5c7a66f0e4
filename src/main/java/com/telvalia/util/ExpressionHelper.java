/*
 * A one-pass recursive-descent interpreter: run evaluates the source while scanning it, with pos
 * as the single cursor shared by all helpers, so every run builds a fresh instance. expr reads a
 * primary value and then a chain of property reads and method calls. primary dispatches on the
 * first character to templates, strings, numbers, keywords or parameters. Properties and methods
 * are resolved by reflection, and convert fits the arguments to the parameter types. Syntax and
 * lookup failures come from error, which reports the position and the whole source.
 */
package com.telvalia.util;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.json.JSONObject;

/**
 * 模板与表达式的执行
 * 模板：以$开头，到下一个$或结尾为止，其中的 {表达式} 替换成表达式的值
 * 表达式：数字、'字符串'、true/false/null、参数名、a.b 取属性、a.m(参数) 调用方法、嵌套的 $模板$
 */
public class ExpressionHelper {
    private final String source;
    private final Map<String, Object> params;
    private int pos;

    private ExpressionHelper(String source, Map<String, Object> params) {
        this.source = source;
        this.params = params;
    }

    public static Object run(String source, Map<String, Object> params) {
        ExpressionHelper helper = new ExpressionHelper(source, params);
        helper.skipBlank();
        Object result = helper.expr();
        helper.skipBlank();
        // The whole source must be one expression; anything after it, such as a dangling dot, is
        // an error.
        if (helper.pos < source.length()) {
            throw helper.error("多余的内容");
        }
        return result;
    }

    /**
     * 读取文件内容，预处理后执行
     *
     * @param language 文件语言，只支持本模板语言
     * @param pre      预处理，如加$成为模板
     */
    public static Object run(InputStream is, Map<String, Object> params, String language, Function<String, String> pre) throws IOException {
        // Line endings are normalised before pre runs, so the source it sees has no CRLF pairs.
        String source = ResourceHelper.read(is).replace("\r\n", "\n");
        return run(pre == null ? source : pre.apply(source), params);
    }

    // 模板，当前位置为开头的$
    private String template() {
        // Example with x = 3: $a{x}b$ gives a3b. A null value prints as null, a missing closing $
        // simply ends at the source end, and the text has no escape for $ or {.
        pos++;
        StringBuilder sb = new StringBuilder();
        while (pos < source.length()) {
            char c = source.charAt(pos);
            if (c == '$') {
                pos++;
                break;
            }
            if (c == '{') {
                pos++;
                skipBlank();
                Object value = expr();
                skipBlank();
                expect('}');
                sb.append(value == null ? "null" : value.toString());
            } else {
                sb.append(c);
                pos++;
            }
        }
        return sb.toString();
    }

    private Object expr() {
        Object value = primary();
        // A dot is consumed only when an identifier start follows, so 3.toString() calls toString
        // on the integer 3, while a trailing dot is left for run to reject.
        while (pos < source.length() && source.charAt(pos) == '.' && pos + 1 < source.length()
                && Character.isJavaIdentifierStart(source.charAt(pos + 1))) {
            pos++;
            String name = identifier();
            if (pos < source.length() && source.charAt(pos) == '(') {
                value = invoke(value, name, arguments());
            } else {
                value = property(value, name);
            }
        }
        return value;
    }

    private Object primary() {
        if (pos >= source.length()) {
            throw error("缺少表达式");
        }
        char c = source.charAt(pos);
        if (c == '$') {
            return template();
        }
        if (c == '\'') {
            return string();
        }
        // Digits with an optional leading minus; a dot belongs to the number only when a digit
        // follows it. There is no arithmetic, so - is only a sign.
        if (Character.isDigit(c) || c == '-') {
            int start = pos++;
            while (pos < source.length() && (Character.isDigit(source.charAt(pos)) || source.charAt(pos) == '.'
                    && pos + 1 < source.length() && Character.isDigit(source.charAt(pos + 1)))) {
                pos++;
            }
            BigDecimal number = new BigDecimal(source.substring(start, pos));
            // Any fractional part keeps a BigDecimal, so 1.0 stays a BigDecimal rather than an
            // int.
            if (number.scale() > 0) {
                return number;
            }
            // Integers that fit in 32 bits become int, others long: 2147483647 has bitLength 31
            // and stays int, 2147483648 has 32 and becomes long, and -2147483648 has 31 and is
            // int.
            return number.toBigInteger().bitLength() < 32 ? (Object) number.intValue() : (Object) number.longValue();
        }
        if (Character.isJavaIdentifierStart(c)) {
            String name = identifier();
            switch (name) {
                case "true":
                    return true;
                case "false":
                    return false;
                case "null":
                    return null;
                default:
                    // containsKey separates an undefined name, which is an error, from a parameter
                    // that is present with a null value.
                    if (!params.containsKey(name)) {
                        throw error("未定义的变量：" + name);
                    }
                    return unwrap(params.get(name));
            }
        }
        throw error("无法识别的字符：" + c);
    }

    // 单引号字符串，\' 表示单引号
    private String string() {
        pos++;
        StringBuilder sb = new StringBuilder();
        while (pos < source.length() && source.charAt(pos) != '\'') {
            char c = source.charAt(pos++);
            // A backslash takes the next character literally, so backslash-quote gives a quote and
            // two backslashes give one; an unterminated string ends in the expect error.
            if (c == '\\' && pos < source.length()) {
                c = source.charAt(pos++);
            }
            sb.append(c);
        }
        expect('\'');
        return sb.toString();
    }

    private List<Object> arguments() {
        expect('(');
        List<Object> args = new ArrayList<Object>();
        skipBlank();
        // An immediate ) gives an empty list; otherwise each argument is a full expression, and
        // arguments are separated by commas.
        if (pos < source.length() && source.charAt(pos) == ')') {
            pos++;
            return args;
        }
        while (true) {
            skipBlank();
            args.add(expr());
            skipBlank();
            if (pos < source.length() && source.charAt(pos) == ',') {
                pos++;
            } else {
                expect(')');
                return args;
            }
        }
    }

    private String identifier() {
        int start = pos;
        while (pos < source.length() && Character.isJavaIdentifierPart(source.charAt(pos))) {
            pos++;
        }
        return source.substring(start, pos);
    }

    private Object property(Object target, String name) {
        if (target == null) {
            throw error("对空值取属性：" + name);
        }
        // Missing Map keys and JSONObject entries read as null instead of raising an error.
        if (target instanceof Map) {
            return unwrap(((Map) target).get(name));
        }
        if (target instanceof JSONObject) {
            return unwrap(((JSONObject) target).opt(name));
        }
        // Other objects try a public getX() and then isX() method, then a public field; exceptions
        // thrown by a getter are wrapped, not reported as a missing property.
        String cap = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (String getter : new String[]{"get" + cap, "is" + cap}) {
            try {
                return target.getClass().getMethod(getter).invoke(target);
            } catch (NoSuchMethodException e) {
                // 试下一个
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        try {
            return target.getClass().getField(name).get(target);
        } catch (Exception e) {
            throw error("对象没有属性：" + name);
        }
    }

    private Object invoke(Object target, String name, List<Object> args) {
        if (target == null) {
            throw error("对空值调用方法：" + name);
        }
        // getMethods lists public methods, inherited ones included, in no particular order, so
        // among same-named overloads of equal arity that all accept the arguments, the first one
        // listed runs.
        for (Method method : target.getClass().getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != args.size()) {
                continue;
            }
            Object[] values = new Object[args.size()];
            Class<?>[] types = method.getParameterTypes();
            boolean fit = true;
            for (int i = 0; i < values.length && fit; i++) {
                values[i] = convert(args.get(i), types[i]);
                fit = values[i] != NO_FIT;
            }
            if (fit) {
                try {
                    return unwrap(method.invoke(target, values));
                } catch (java.lang.reflect.InvocationTargetException e) {
                    // Exceptions from the called method surface directly when unchecked and are
                    // wrapped once when checked.
                    Throwable cause = e.getCause();
                    throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        throw error("找不到方法：" + name + "，参数个数：" + args.size());
    }

    /**
     * A sentinel rather than null marks a failed conversion, because null is a valid converted
     * argument.
     */
    private static final Object NO_FIT = new Object();

    // 参数转换为方法参数的类型，不能转换时返回NO_FIT
    private static Object convert(Object value, Class<?> type) {
        // Primitive parameter types accept values only through the explicit branches below, since
        // isInstance is false for primitives; short, byte and float parameters therefore never
        // fit.
        if (value == null) {
            return type.isPrimitive() ? NO_FIT : null;
        }
        if (value instanceof Number) {
            Number n = (Number) value;
            // Conversions may narrow: a BigDecimal 2.7 passed to an int parameter becomes 2.
            if (type == int.class || type == Integer.class) {
                return n.intValue();
            } else if (type == long.class || type == Long.class) {
                return n.longValue();
            } else if (type == double.class || type == Double.class) {
                return n.doubleValue();
            } else if (type == BigDecimal.class) {
                return new BigDecimal(n.toString());
            }
        }
        if (value instanceof String && ((String) value).length() == 1 && (type == char.class || type == Character.class)) {
            return ((String) value).charAt(0);
        }
        if (value instanceof Boolean && type == boolean.class) {
            return value;
        }
        if (value instanceof Map && type == JSONObject.class) {
            return new JSONObject((Map) value);
        }
        return type.isInstance(value) ? value : NO_FIT;
    }

    private static Object unwrap(Object value) {
        // Values from params, maps, JSONObjects and method results pass through here, so
        // JSONObject.NULL behaves as null.
        return value == JSONObject.NULL ? null : value;
    }

    private void skipBlank() {
        while (pos < source.length() && Character.isWhitespace(source.charAt(pos))) {
            pos++;
        }
    }

    private void expect(char c) {
        if (pos >= source.length() || source.charAt(pos) != c) {
            throw error("缺少" + c);
        }
        pos++;
    }

    private RuntimeException error(String msg) {
        return new RuntimeException(msg + "，位置：" + pos + "，内容：" + source);
    }
}
