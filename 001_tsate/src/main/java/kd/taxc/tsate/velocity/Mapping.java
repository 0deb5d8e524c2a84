/*
 * Velocity line directive, used in templates as #mapping, that looks up mapped text by channel
 * code, function label and data number through TsateTextMapBusiness. With three arguments it
 * writes the result to the output; with a fourth it stores the result in that template reference
 * instead. render checks the argument count first, then evaluates the arguments in order and stops
 * quietly at the first empty one.
 */
package kd.taxc.tsate.velocity;

import java.io.IOException;
import java.io.Writer;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.taxc.tsate.business.TsateTextMapBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;

import org.apache.velocity.context.InternalContextAdapter;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.directive.Directive;
import org.apache.velocity.runtime.parser.node.ASTReference;
import org.apache.velocity.runtime.parser.node.Node;

public class Mapping extends Directive {
    Log logger = LogFactory.getLog(Mapping.class);

    public String getName() {
        return "mapping";
    }

    /**
     * LINE means the directive takes only its arguments and has no #end body.
     */
    public int getType() {
        return LINE;
    }

    public boolean render(InternalContextAdapter ica, Writer writer, Node node) throws IOException,
        ResourceNotFoundException, ParseErrorException, MethodInvocationException {
        int size = node.jjtGetNumChildren();
        // Too few arguments is a template error: the message starts with the template location
        // from getDetailLog and is both logged and thrown.
        if (size < 3) {
            StringBuilder detailLog = getDetailLog(node);
            detailLog.append(ResManager.loadKDString(" velocity错误：mapping指令参数数量应>=3，实际数量", "Mapping_0", "taxc-tsate-mservice", new Object[0])).append(size);
            logger.error(detailLog.toString());
            throw new KDBizException(detailLog.toString());
        }
        // Exactly three arguments writes the value; with four or more, only the child at index 3
        // is used and any later ones are ignored.
        boolean showMode = (size == 3); // 仅仅显示
        String channelNumber = (String)node.jjtGetChild(0).value(ica);
        if (StringUtils.isEmpty(channelNumber)) {
            // An empty argument renders nothing and sets no reference.
            return false;
        }
        String funclableNumber = (String)node.jjtGetChild(1).value(ica);
        if (StringUtils.isEmpty(funclableNumber)) {
            return false;
        }
        String dataNumber = (String)node.jjtGetChild(2).value(ica);
        if (StringUtils.isEmpty(dataNumber)) {
            return false;
        }
        String data = TsateTextMapBusiness.getByNumber(SupplierEnum.valueOfCode(channelNumber), funclableNumber, dataNumber);

        if (showMode) { // 仅仅显示
            if (StringUtils.isNotEmpty(data)) {
                writer.write(data);
            }
        } else {
            Node ref = node.jjtGetChild(3);
            // If the fourth argument is not a reference such as $var, nothing is assigned, yet
            // render still returns true.
            if (ref instanceof ASTReference) {
                ASTReference refNode = (ASTReference) ref;
                if (StringUtils.isNotEmpty(data)) {
                    refNode.setValue(ica, data);
                } else {
                    // An empty lookup stores "", so the reference never keeps a value from an
                    // earlier call.
                    refNode.setValue(ica, "");
                }
            }
        }
        return true;
    }


    /**
     * Builds a prefix naming the template file, line, column and directive text, ending in a
     * newline.
     */
    private StringBuilder getDetailLog(Node node) {
        StringBuilder detailLog = new StringBuilder();
        detailLog.append(ResManager.loadKDString("文件 ", "Mapping_1", "taxc-tsate-mservice", new Object[0])).append(node.getTemplateName()).append(ResManager.loadKDString(" 行号", "Mapping_2", "taxc-tsate-mservice", new Object[0])).append(node.getLine()).
            append(ResManager.loadKDString(" 列号", "Mapping_3", "taxc-tsate-mservice", new Object[0])).append(node.getColumn()).append(ResManager.loadKDString(" 字符串", "Mapping_4", "taxc-tsate-mservice", new Object[0])).append(node.literal()).append("\n");
        return detailLog;
    }
}
