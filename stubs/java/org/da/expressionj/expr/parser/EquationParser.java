// Stand-in for the expressionj library: parses arithmetic (+ - * /, parentheses, unary signs, decimal and exponent numbers).
package org.da.expressionj.expr.parser;

public final class EquationParser {
    private final String mText;
    private int mPos;

    private EquationParser(String text) {
        mText = text;
    }

    public static Expression parse(String text) throws ParseException {
        EquationParser parser = new EquationParser(text);
        Expression expression = parser.sum();
        parser.skipSpaces();
        if (parser.mPos < text.length()) {
            throw parser.error();
        }
        return expression;
    }

    private Expression sum() throws ParseException {
        Expression left = product();
        while (true) {
            final Expression l = left;
            if (accept('+')) {
                final Expression r = product();
                left = () -> l.evalAsFloat() + r.evalAsFloat();
            } else if (accept('-')) {
                final Expression r = product();
                left = () -> l.evalAsFloat() - r.evalAsFloat();
            } else {
                return left;
            }
        }
    }

    private Expression product() throws ParseException {
        Expression left = unary();
        while (true) {
            final Expression l = left;
            if (accept('*')) {
                final Expression r = unary();
                left = () -> l.evalAsFloat() * r.evalAsFloat();
            } else if (accept('/')) {
                final Expression r = unary();
                left = () -> l.evalAsFloat() / r.evalAsFloat();
            } else {
                return left;
            }
        }
    }

    private Expression unary() throws ParseException {
        if (accept('-')) {
            final Expression operand = unary();
            return () -> -operand.evalAsFloat();
        }
        if (accept('+')) {
            return unary();
        }
        if (accept('(')) {
            Expression inner = sum();
            if (!accept(')')) {
                throw error();
            }
            return inner;
        }
        return number();
    }

    private Expression number() throws ParseException {
        skipSpaces();
        int start = mPos;
        while (mPos < mText.length() && (Character.isDigit(mText.charAt(mPos)) || mText.charAt(mPos) == '.')) {
            mPos++;
        }
        if (mPos > start && mPos < mText.length() && (mText.charAt(mPos) == 'E' || mText.charAt(mPos) == 'e')) {
            int exponent = mPos + 1;
            if (exponent < mText.length() && (mText.charAt(exponent) == '+' || mText.charAt(exponent) == '-')) {
                exponent++;
            }
            if (exponent < mText.length() && Character.isDigit(mText.charAt(exponent))) {
                mPos = exponent;
                while (mPos < mText.length() && Character.isDigit(mText.charAt(mPos))) {
                    mPos++;
                }
            }
        }
        String token = mText.substring(start, mPos);
        if (token.isEmpty() || ".".equals(token)) {
            mPos = start;
            throw error();
        }
        try {
            final float value = Float.parseFloat(token);
            return () -> value;
        } catch (NumberFormatException e) {
            mPos = start;
            throw error();
        }
    }

    private boolean accept(char c) {
        skipSpaces();
        if (mPos < mText.length() && mText.charAt(mPos) == c) {
            mPos++;
            return true;
        }
        return false;
    }

    private void skipSpaces() {
        while (mPos < mText.length() && Character.isWhitespace(mText.charAt(mPos))) {
            mPos++;
        }
    }

    private ParseException error() {
        return new ParseException("Unexpected input at " + mPos + " in \"" + mText + "\"");
    }
}
