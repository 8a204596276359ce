// Stand-in for the expressionj library: thrown when an expression cannot be parsed.
package org.da.expressionj.expr.parser;

public class ParseException extends Exception {
    public ParseException(String message) {
        super(message);
    }
}
