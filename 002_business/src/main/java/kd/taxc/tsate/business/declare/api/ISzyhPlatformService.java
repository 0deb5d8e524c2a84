/*
 * Declare service that resolves the Szyh platform URL for an organisation id.
 */
package kd.taxc.tsate.business.declare.api;

public interface ISzyhPlatformService extends ITsateDeclareBaseService {

    String getSzyhPlatformUrl(Long orgId);

}
