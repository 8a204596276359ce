// Stand-in for the expressionj library: a parsed arithmetic expression.
package org.da.expressionj.expr.parser;

public interface Expression {
    float evalAsFloat();
}
