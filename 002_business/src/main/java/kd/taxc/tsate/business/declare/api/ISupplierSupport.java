/*
 * Lets an implementation report, as a set, which suppliers it serves.
 */
package kd.taxc.tsate.business.declare.api;

import java.util.Set;

import kd.taxc.tsate.common.constant.SupplierEnum;

public interface ISupplierSupport {
    Set<SupplierEnum> getSupportSuppliers();
}
