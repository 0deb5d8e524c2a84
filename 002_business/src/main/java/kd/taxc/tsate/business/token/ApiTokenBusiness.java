/*
 * Static facade that hands token reads and writes for a supplier straight to ApiTokenService,
 * adding no logic of its own.
 */
package kd.taxc.tsate.business.token;

import kd.taxc.tsate.common.constant.SupplierEnum;

public class ApiTokenBusiness {

    public static String getEnableToken(SupplierEnum supplier) {
        return ApiTokenService.getEnableToken(supplier);
    }

    public static void updateOrSaveToken(SupplierEnum supplier, String token) {
        ApiTokenService.updateOrSaveToken(supplier, token);
    }
}
