/*
 * Finds the history-data handlers registered for a template type. The static get passes the type
 * to getHandler on one shared factory instance. That factory uses match to test each handler's
 * TemplateType annotation against the requested type.
 */
package kd.taxc.tsate.msmessage.service.lsxz;

import java.lang.annotation.Annotation;
import java.util.Arrays;
import java.util.List;

import kd.taxc.tsate.business.base.AbstractAnnotationBaseFactory;
import kd.taxc.tsate.common.constant.annotation.AnnotationFactory;
import kd.taxc.tsate.common.constant.annotation.TemplateType;

@AnnotationFactory(classPath = "kd.taxc.tsate.msmessage.service.lsxz", hanlderAnnotation = TemplateType.class, hanlderClass = IHistoryDataAddtion.class)
public class HistoryDataAdditionFactory extends AbstractAnnotationBaseFactory<IHistoryDataAddtion> {

    private static HistoryDataAdditionFactory factory = new HistoryDataAdditionFactory();

    public static List<IHistoryDataAddtion> get(String templateType) {
        return factory.getHandler(templateType);
    }

    @Override
    protected boolean match(Object params, Annotation annotation) {
        String templateType = (String) params;
        TemplateType templateTypeAnno = (TemplateType) annotation;
        // A handler matches when any value in its TemplateType annotation exactly equals the
        // requested type: {"zdsybs_yd"} matches "zdsybs_yd" but not "ZDSYBS_YD". A null type never
        // matches, and a non-String params fails the cast on the line above.
        long count = Arrays.stream(templateTypeAnno.value()).filter(item -> item.equals(templateType)).count();
        return count > 0 ;
    }
}
