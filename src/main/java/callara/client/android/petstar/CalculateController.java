/*
 * Drives a two-operand add and subtract keypad. Each CalculatorView key press is mapped by its
 * position to a label in mKeys and sent to a handler that edits mValueA, mValueB, mOperator and
 * mHasSign; refreshWindow then redraws the TextView with two decimals. Digits go to A until an
 * operator is chosen and to B after that. Pressing an operator again, or "=", calls evaluate,
 * which folds the expression into A through the expression parser and clears B, the operator and
 * the sign. The save key reports the signed A to the OnCalculateListener.
 */
package callara.client.android.petstar;

import android.text.TextUtils;
import android.widget.TextView;

import callara.client.android.uilibrary.calculator.view.CalculatorView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.da.expressionj.expr.parser.EquationParser;
import org.da.expressionj.expr.parser.ParseException;

public class CalculateController implements CalculatorView.OnKeyClickListener {

    public CalculatorView mCalculatorView;
    public TextView mCalculatorWindow;

    public static final String INITIAL_VALUE = "0.00";
    /**
     * First operand and, after evaluate, the running result; an empty value means nothing has been
     * typed and is treated as 0.
     */
    public String mValueA = "";
    /**
     * Second operand, typed only while an operator is pending; every evaluate clears it.
     */
    public String mValueB = "";
    /**
     * Pending operator, ADD or MINUS; while it is null or empty, digits go to mValueA.
     */
    public String mOperator;
    /**
     * Largest number of digits onNumber accepts before the point (7) and after it (2).
     */
    public static final int MAX_NORMAL_LENGTH = 7;
    public static final int MAX_SMALL_LENGTH = 2;

    public static final String POINT = ".";
    public static final String PATTERN_POINT = "\\.";
    public static final String ADD = "+";
    public static final String MINUS = "-";

    /**
     * Leading minus for mValueA, set by pressing MINUS on an empty first operand; evaluate folds
     * it into the result and then resets it.
     */
    public boolean mHasSign = false;
    /**
     * Key labels in keypad order; a click position indexes into this list.
     */
    public List<String> mKeys;

    public OnCalculateListener mOnCalculateListener;

    public CalculateController(CalculatorView calculatorView, TextView calculatorWindow) {
        mCalculatorView = calculatorView;
        mCalculatorWindow = calculatorWindow;
        mCalculatorWindow.setText(INITIAL_VALUE);
        init();
    }

    public void init() {
        setKeys(false);
        mCalculatorView.setOnKeyClickListener(this);
    }

    public void setOnCalculateListener(OnCalculateListener listener) {
        mOnCalculateListener = listener;
    }

    /**
     * Rebuilds the 16 labels, where only the last one differs: it is "=" when haslogo is true,
     * that is while an operator is pending, and the save label otherwise. The list is then pushed
     * to the keypad view.
     */
    private void setKeys(boolean haslogo) {
        mKeys = new ArrayList<>();
        mKeys.add("7");
        mKeys.add("8");
        mKeys.add("9");
        mKeys.add("BACK");
        mKeys.add("4");
        mKeys.add("5");
        mKeys.add("6");
        mKeys.add(ADD);
        mKeys.add("1");
        mKeys.add("2");
        mKeys.add("3");
        mKeys.add(MINUS);
        mKeys.add("C");
        mKeys.add("0");
        mKeys.add(".");
        mKeys.add(haslogo ? "=" : "保存");
        mCalculatorView.getKeyBoardView().setKeys(mKeys);
    }

    private void onClick(int position) {
        String key = mKeys.get(position);
        if ("BACK".equals(key)) {
            onKeyBack();
        } else if (ADD.equals(key)) {
            onKeyAdd();
        } else if (MINUS.equals(key)) {
            onKeyMinus();
        } else if ("C".equals(key)) {
            onKeyClear();
        } else if (POINT.equals(key)) {
            onKeyPoint();
        } else if ("=".equals(key)) {
            onKeyEqual();
        } else if ("保存".equals(key)) {
            onKeySave();
        } else {
            // Labels that match no command are the digit keys 0 to 9, parsed here to an int.
            int number = Integer.valueOf(key);
            onKeyNumber(number);
        }
    }

    private boolean hasOperator() {
        return !TextUtils.isEmpty(mOperator);
    }

    /**
     * Counts the digits before the point; for example "12.5" gives 2, and "." splits to an empty
     * array and gives 0.
     */
    private int getValueNormalLength(String value) {
        int normalLength = 0;
        if (hasPoint(value)) {
            if (value.split("\\.").length > 0) {
                normalLength = value.split("\\.")[0].length();
            }
        } else {
            normalLength = value.length();
        }
        return normalLength;
    }

    /**
     * Counts the digits after the point; "12." splits to a single element and gives 0, while
     * "3.14" gives 2.
     */
    private int getValueSmallLength(String value) {
        int smallLength = 0;
        if (hasPoint(value)) {
            if (value.split("\\.").length > 1) {
                smallLength = value.split("\\.")[1].length();
            }
        }
        return smallLength;
    }

    private boolean hasPoint(String value) {
        return value.contains(POINT);
    }

    private void onKeyNumber(int number) {
        if (hasOperator()) {
            mValueB = onNumber(mValueB, number);
        } else {
            mValueA = onNumber(mValueA, number);
        }
        refreshWindow();
    }

    /**
     * Ignores a leading 0 on an empty operand and any digit past the limits, so "1234567" plus 8,
     * or "3.14" plus 1, comes back unchanged. An accepted digit is reported to the listener before
     * it is appended.
     */
    private String onNumber(String value, int number) {
        if (number == 0 && TextUtils.isEmpty(value)) {
            return value;
        } else if ((hasPoint(value) && getValueSmallLength(value) < MAX_SMALL_LENGTH)
                || (!hasPoint(value) && getValueNormalLength(value) < MAX_NORMAL_LENGTH)) {
            if (mOnCalculateListener != null) {
                mOnCalculateListener.onWindowChanged(value + number);
            }
            return value + number;
        }
        return value;
    }

    private void onKeyBack() {
        if (hasOperator()) {
            mValueB = onNumberBack(mValueB);
        } else {
            mValueA = onNumberBack(mValueA);
        }
        refreshWindow();
    }

    /**
     * Drops the last character: "12." becomes "12" and "0." becomes empty rather than "0". An
     * empty value stays empty because both length checks fail.
     */
    private String onNumberBack(String value) {
        if (INITIAL_VALUE.equals(value)) {
            return value;
        } else if ((hasPoint(value) && getValueSmallLength(value) > 0) || (!hasPoint(value) && getValueNormalLength(value) > 0)) {
            return value.substring(0, value.length() - 1);
        } else if (hasPoint(value) && getValueSmallLength(value) == 0) {
            return "0.".equals(value) ? "" : value.substring(0, value.length() - 1);
        }
        return value;
    }

    /**
     * When an operator is already pending, the earlier pair is evaluated first, so 2 + 3 + leaves
     * A = 5 before the new operator is set. Pressing + on an empty A cancels a leading minus.
     */
    private void onKeyAdd() {
        if (hasOperator()) {
            evaluate();
        } else if (TextUtils.isEmpty(mValueA)) {
            mHasSign = false;
        }
        mOperator = ADD;
        setKeys(true);
    }

    /**
     * On an empty A with no pending operator, minus marks A as negative and returns without
     * setting an operator, so pressing -, then 5, shows -5.00.
     */
    private void onKeyMinus() {
        if (hasOperator()) {
            evaluate();
        } else if (TextUtils.isEmpty(mValueA)) {
            mHasSign = true;
            return;
        }
        mOperator = MINUS;
        setKeys(true);
    }

    private void onKeyClear() {
        mValueA = "";
        mValueB = "";
        mOperator = null;
        mHasSign = false;
        setKeys(false);
        refreshWindow();
    }

    private void onKeyPoint() {
        if (!hasOperator()) {
            mValueA = onKeyPoint(mValueA);
        } else {
            mValueB = onKeyPoint(mValueB);
        }
    }

    /**
     * Adds a point only once; an empty operand becomes "0." so the value never starts with a bare
     * point.
     */
    private String onKeyPoint(String value) {
        if (!hasPoint(value)) {
            if (TextUtils.isEmpty(value)) {
                value = "0" + POINT;
            } else {
                value = value + POINT;
            }
        }
        return value;
    }

    private void onKeyEqual() {
        evaluate();
        setKeys(false);
    }

    /**
     * Example: with the sign set, A "5", B "3" and ADD, the expression is "-5 + 3", parsing gives
     * -2.0 and calibration yields "-2". Clearing mHasSign afterwards leaves the minus only inside
     * A. A parse failure empties A.
     */
    private float evaluate() {
        assert mOperator != null;
        if (ADD.equals(mOperator)) {
            try {
                mValueA = calibration(parse(getCalculateString(mValueA, mValueB, ADD)));
            } catch (ParseException e) {
                mValueA = "";
                e.printStackTrace();
            }
            mValueB = "";
        } else if (MINUS.equals(mOperator)) {
            try {
                mValueA = calibration(parse(getCalculateString(mValueA, mValueB, MINUS)));
            } catch (ParseException e) {
                mValueA = "";
                e.printStackTrace();
            }
            mValueB = "";
        }
        mOperator = null;
        mHasSign = false;
        refreshWindow();
        return 0;
    }

    /**
     * Empty operands become 0, so an empty A with B "3" gives "0 + 3"; the sign prefix is written
     * before the first operand.
     */
    public String getCalculateString(String operand1, String operand2, String symbol) {
        return (mHasSign ? MINUS : "") + (TextUtils.isEmpty(operand1) ? 0 : operand1) + " " +
                symbol + " " + (TextUtils.isEmpty(operand2) ? 0 : operand2);
    }

    /**
     * BigDecimal.toPlainString avoids the exponent form that String.valueOf(float) can produce.
     * More than two fraction digits are rounded to three, so 1.2345 becomes 1.235. A zero fraction
     * is dropped, so 8.0 becomes "8", and other values keep their text, such as "2.5".
     */
    private String calibration(float result) {
        String resultValue = new BigDecimal(String.valueOf(result)).toPlainString();
        if (hasPoint(resultValue)) {
            if (getValueSmallLength(resultValue) > 2) {
                double newResult = Math.round(result * 1000.0) / 1000.0;
                return String.valueOf(newResult);
            } else {
                int smallPoint = Integer.valueOf(resultValue.split(PATTERN_POINT)[1]);
                if (smallPoint == 0) {
                    int bigPoint = Integer.valueOf(resultValue.split(PATTERN_POINT)[0]);
                    return String.valueOf(bigPoint);
                } else {
                    return resultValue;
                }
            }
        } else {
            return resultValue;
        }
    }

    public static float parse(String exp) throws ParseException {
        return EquationParser
                .parse(exp)
                .evalAsFloat();
    }

    /**
     * While an operator is pending, B is shown once it has been typed and A until then, without
     * the sign prefix; otherwise A is shown, with a minus if mHasSign is set. The text is padded
     * to two decimals: empty or "-" shows 0.00, "12" shows 12.00 and "3.5" shows 3.50.
     */
    private void refreshWindow() {
        if (mCalculatorWindow != null) {
            String result = "";
            String value = "";
            if (hasOperator()) {
                if (TextUtils.isEmpty(mValueB)) {
                    value = mValueA;
                } else {
                    value = mValueB;
                }
                result = "";
            } else {
                if (mHasSign && !TextUtils.isEmpty(mValueA)) {
                    result = MINUS;
                }
                value = mValueA;
            }
            if (TextUtils.isEmpty(value) || MINUS.equals(value)) {
                value = INITIAL_VALUE;
            } else if (hasPoint(value)) {
                int smallLength = getValueSmallLength(value);
                for (int i = 0; i < MAX_SMALL_LENGTH - smallLength; i++) {
                    value += "0";
                }
            } else {
                value += "." + "00";
            }
            mCalculatorWindow.setText(result + value);
        }
    }

    /**
     * Reports A with its pending sign. The save key is shown only while no operator is pending,
     * and B is empty whenever no operator is pending.
     */
    private void onKeySave() {
        if (mOnCalculateListener != null) {
            mOnCalculateListener.onCalculateDone((mHasSign && !TextUtils.isEmpty(mValueA) ? "-" : "") + mValueA);
        }
    }

    @Override
    public void onKeyClick(int position) {
        onClick(position);
    }

    /**
     * Receives the final amount when save is pressed, and the new operand text for each accepted
     * digit.
     */
    public interface OnCalculateListener {
        public void onCalculateDone(String tradeNumber);

        public void onWindowChanged(String value);
    }

}
