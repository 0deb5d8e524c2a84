/*
 * Picks the declaration-file task strategy for a supplier. Candidates are classes in the sbbfile
 * package whose Supplier annotation lists that supplier. get returns the first candidate, or a
 * do-nothing strategy when none matches, so callers always receive a non-null strategy.
 */
package kd.taxc.tsate.business.sbbfile;

import java.lang.annotation.Annotation;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tsate.business.base.AbstractAnnotationBaseFactory;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.constant.annotation.AnnotationFactory;
import kd.taxc.tsate.common.constant.annotation.Supplier;

@AnnotationFactory(classPath = "kd.taxc.tsate.business.sbbfile", hanlderAnnotation = Supplier.class, hanlderClass = SbbfileTaskStrategy.class)
public class SbbfileTaskStrategyFactory extends AbstractAnnotationBaseFactory<SbbfileTaskStrategy> {

    /**
     * One static factory instance serves every get call.
     */
    private static SbbfileTaskStrategyFactory factory = new SbbfileTaskStrategyFactory();

    public static SbbfileTaskStrategy get(SupplierEnum supplier) {
        List<SbbfileTaskStrategy> list = factory.getHandler(supplier);
        // If several strategies declare the same supplier, only the first returned by getHandler
        // is used.
        if (list.size() > 0) {
            return  list.get(0);
        }
        // The fallback returns immutable empty lists from both abstract methods, so an unmatched
        // supplier produces no tasks or records.
        return new SbbfileTaskStrategy() {
            @Override
            public List<Map<String, Object>> genTaskParamsByRecord(DynamicObject record, String nsrsbh, SupplierEnum suppier) {
                return Collections.EMPTY_LIST;
            }

            @Override
            public List<DynamicObject> genTaskRecordByDeclaremain(DynamicObject declareMain, SupplierEnum supplier) {
                return Collections.EMPTY_LIST;
            }
        };
    }
    @Override
    protected boolean match(Object params, Annotation annotation) {
        // Any other parameter or annotation type never matches. Otherwise a match means the
        // supplier appears among the annotation's values, compared by identity.
        if (params instanceof SupplierEnum && annotation instanceof Supplier) {
            SupplierEnum supplierEnum = (SupplierEnum) params;
            Supplier supplierAnno = (Supplier) annotation;
            Optional<SupplierEnum> found = Arrays.stream(supplierAnno.values()).filter(item -> item == supplierEnum).findAny();
            return found.isPresent();
        }
        return false;
    }

}
