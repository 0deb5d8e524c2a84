/*
 * Extends the single arithmetic step of the cal directive to three argument layouts. With two
 * arguments, the second is literal operator-and-number text. With three, the second is a literal
 * operator, the third is evaluated as the operand, and the result is written. With four, the
 * result is stored as a string in the reference given as the last argument and nothing is written.
 * Null operands end the directive quietly, unparseable numbers return false, and a bad argument
 * count or operator is logged and thrown as KDBizException.
 */
package kd.taxc.tsate.business.vmtemplate;

import java.io.IOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.MathContext;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

import org.apache.velocity.context.InternalContextAdapter;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.directive.Directive;
import org.apache.velocity.runtime.parser.node.ASTReference;
import org.apache.velocity.runtime.parser.node.Node;

public class CalculateSavaValue extends Directive {

    Log logger = LogFactory.getLog(CalculateSavaValue.class);

    private static final String SYMBOL = "+-*/";

    @Override
    public String getName() {
        return "calValue";
    }

    @Override
    public int getType() {
        return LINE;
    }

    @Override
    public boolean render(InternalContextAdapter internalContextAdapter, Writer writer, Node node) throws IOException, ResourceNotFoundException, ParseErrorException, MethodInvocationException {
        int size = node.jjtGetNumChildren();
        // Only 2, 3 or 4 arguments are accepted, and the count selects the layout handled below.
        if (size != 2 && size != 3 && size != 4) {
            StringBuilder detailLog = getDetailLog(node);
            detailLog.append(ResManager.loadKDString(" velocity错误：cal指令参数数量有误，实际数量", "Calculate_6", "taxc-tsate-mservice")).append(size);
            logger.error(detailLog.toString());
            throw new KDBizException(detailLog.toString());
        }

        Object obj1 = node.jjtGetChild(0).value(internalContextAdapter);
        if (obj1 == null) {
            return true;
        }
        BigDecimal num1 = null;
        try {
            num1 = new BigDecimal(obj1.toString());
        } catch (NumberFormatException e) {
            return false;
        }

        String calStr = node.jjtGetChild(1).literal();
        String symbol;
        String numbers;

        // Two-argument form, as in cal: "-3" gives the symbol "-" and the operand 3.
        if (size == 2) {
            calStr = removeQuotationMark(calStr);
            symbol = calStr.substring(0, 1);
            numbers = calStr.substring(1);
        } else {
            symbol = removeQuotationMark(calStr);
            Object obj2 = node.jjtGetChild(2).value(internalContextAdapter);
            // A null operand returns true before any output or assignment, so in the four-argument
            // form the target keeps its earlier value. Example: #calValue($a "+" $b) with $a = 10
            // and $b = 2.5 writes 12.5.
            if (obj2 == null) {
                return true;
            }
            numbers = obj2.toString();
        }

        if (!checkSymbol(symbol)) {
            StringBuilder detailLog = getDetailLog(node);
            detailLog.append(ResManager.loadKDString(" velocity错误：cal指令参数运算符号不符合规则，只能属于+-*/", "Calculate_1", "taxc-tsate-mservice")).append(size);
            logger.error(detailLog.toString());
            throw new KDBizException(detailLog.toString());
        }

        BigDecimal num2 = null;
        try {
            num2 = new BigDecimal(numbers);
        } catch (NumberFormatException e) {
            return false;
        }

        BigDecimal bigDecimal = cal(num1, symbol, num2);
        // Three-argument calls write the result; four-argument calls only assign it.
        if (size <= 3) {
            writer.write(bigDecimal.toPlainString());
        } else {

            // The last child, index 3, is the target. If it is not a reference such as $total, the
            // result is dropped without output.
            Node child = node.jjtGetChild(size - 1);
            if (child instanceof ASTReference) {
                ASTReference ref = (ASTReference) child;
                if (StringUtils.isNotEmpty(bigDecimal.toPlainString())) {
                    // The reference receives the plain string form, for example "12.5", not a
                    // BigDecimal.
                    ref.setValue(internalContextAdapter, bigDecimal.toPlainString());
                } else {
                    ref.setValue(internalContextAdapter, "");
                }
            }
        }

        return true;
    }

    /**
     * Removes one leading and one trailing quote, each independently, from the operator or
     * operator-and-number literal.
     */
    private String removeQuotationMark(String str) {
        if (str.startsWith("\"") || str.startsWith("\'")) {
            str = str.substring(1, str.length());
        }
        if (str.endsWith("\"") || str.endsWith("\'")) {
            str = str.substring(0, str.length() - 1);
        }
        return str;
    }

    private BigDecimal cal(BigDecimal n1, String symbol, BigDecimal n2) {
        if ("*".equals(symbol)) {
            return n1.multiply(n2);
        } else if ("/".equals(symbol)) {
            // Rounded to 34 significant digits, half-even, so a non-terminating quotient such as
            // 1/3 does not throw.
            return n1.divide(n2, MathContext.DECIMAL128);
        } else if ("+".equals(symbol)) {
            return n1.add(n2);
        } else if ("-".equals(symbol)) {
            return n1.subtract(n2);
        }
        return n1;

    }

    private boolean checkSymbol(String symbol) {
        if (StringUtils.isEmpty(symbol)) {
            return false;
        }
        if (SYMBOL.indexOf(symbol) == -1) {
            return false;
        }
        return true;
    }

    /**
     * Builds the error prefix from the template name, line, column and the directive's literal
     * text. It reuses the Calculate_* resource keys.
     */
    private StringBuilder getDetailLog(Node node) {
        StringBuilder detailLog = new StringBuilder();
        detailLog.append(ResManager.loadKDString("文件 ", "Calculate_2", "taxc-tsate-mservice")).append(node.getTemplateName())
                .append(ResManager.loadKDString(" 行号", "Calculate_3", "taxc-tsate-mservice")).append(node.getLine())
                .append(ResManager.loadKDString(" 列号", "Calculate_4", "taxc-tsate-mservice")).append(node.getColumn())
                .append(ResManager.loadKDString(" 字符串", "Calculate_5", "taxc-tsate-mservice")).append(node.literal())
                .append("\n");
        return detailLog;
    }
}
