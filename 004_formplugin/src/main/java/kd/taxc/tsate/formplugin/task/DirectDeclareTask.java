/*
 * Routes a scheduled request to one of four tsate business services, choosing by entries in the
 * params map and passing the map on unchanged.
 */
package kd.taxc.tsate.formplugin.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.DispatchServiceHelper;

public class DirectDeclareTask extends AbstractTsateTask {
    private static final String DIRECT_DECLARE = "directdeclare";
    private static final String DIRECT_PAY = "fastpay";
    @Override
    public void doExecute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // A flag entry takes precedence over key. A flag starting with syn_user goes to the user
        // message plugin and one starting with syn_sh goes to the sh message plugin; any other
        // flag value dispatches nothing.
        if(params != null && params.containsKey("flag")){
            if(params.get("flag").toString().startsWith("syn_user")){

                DispatchServiceHelper.invokeBizService( "taxc",  "tsate",  "UserMessageSendPlugin",  "doCustomService",  new Object[] {  params });
            }else if(params.get("flag").toString().startsWith("syn_sh")){
                DispatchServiceHelper.invokeBizService( "taxc",  "tsate",  "ShMessageSendPlugin",  "doCustomService",  new Object[] {  params });
            }
        }
        else if(params != null && (DIRECT_DECLARE.equals(String.valueOf(params.get("key"))) || DIRECT_PAY.equals(String.valueOf(params.get("key")))
                || "yyjk".equals(String.valueOf(params.get("key"))) || "undo".equals(String.valueOf(params.get("key"))) || "qzsb".equals(String.valueOf(params.get("key"))))){
            // The keys directdeclare, fastpay, yyjk, undo and qzsb go to DirectDeclarePlugin.
            // String.valueOf turns a missing key into "null", so such a request falls through to
            // the last branch.
            DispatchServiceHelper.invokeBizService( "taxc",  "tsate",  "DirectDeclarePlugin",  "doCustomService",  new Object[] {  params });
        }else {
            // Null params and every other key end up at MessageSendPlugin.
            DispatchServiceHelper.invokeBizService( "taxc",  "tsate",  "MessageSendPlugin",  "doCustomService",  new Object[] {  params });
        }

    }

}
