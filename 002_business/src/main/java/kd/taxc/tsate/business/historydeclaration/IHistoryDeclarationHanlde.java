/*
 * Hook pair around a history-declaration import; both methods do nothing by default, so an
 * implementer overrides only the stage it needs.
 */
package kd.taxc.tsate.business.historydeclaration;

import java.util.Map;

public interface IHistoryDeclarationHanlde {

    default void pre(Map<String, Object> paramMap, Map<String, Object> declarationData) {
    }

    default void post(Map<String, Object> paramMap, Map<String, Object> declarationData) {

    }

}
