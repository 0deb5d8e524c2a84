/*
 * Finds history-declaration handlers by template type. The static get passes the key to one shared
 * factory instance's getHandler. That lookup calls match to compare the key with each handler's
 * TemplateType annotation, and it returns every handler that matches.
 */
package kd.taxc.tsate.business.historydeclaration;

import java.lang.annotation.Annotation;
import java.util.List;

import kd.taxc.tsate.business.base.AbstractAnnotationBaseFactory;
import kd.taxc.tsate.common.constant.annotation.AnnotationFactory;
import kd.taxc.tsate.common.constant.annotation.TemplateType;

@AnnotationFactory(classPath = "kd.taxc.tsate.business.historydeclaration", hanlderAnnotation = TemplateType.class, hanlderClass = IHistoryDeclarationHanlde.class)
public class HistoryDeclarationHandlerFactory extends AbstractAnnotationBaseFactory<IHistoryDeclarationHanlde> {

    private static HistoryDeclarationHandlerFactory factory = new HistoryDeclarationHandlerFactory();

    public static List<IHistoryDeclarationHanlde> get(String key) {
        return factory.getHandler(key);
    }

    @Override
    protected boolean match(Object params, Annotation annotation) {
        // Both casts assume a String key and a TemplateType annotation. Matching is exact and
        // case-sensitive, so "ZDSYBS_YD" does not match "zdsybs_yd".
        String templateType = (String)params;
        TemplateType typeAnno = (TemplateType)annotation;
        for (String item : typeAnno.value()) {
            if (item.equals(templateType)) { return true; }
        }
        return false;
    }
}
