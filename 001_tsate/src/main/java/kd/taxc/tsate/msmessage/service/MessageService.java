/*
 * Builds outgoing tax message content by picking a collector class from the message type and
 * business type (plus supplier for history data), creating it by reflection, letting it fill a
 * key/value map, and rendering a .vm template with that map. The template path comes from
 * getTemplatePath, which may swap in a region-specific file for special areas, or from
 * getTemplatePathForHistory. send wraps collection() with an attempt counter and an out adapter
 * chosen by node type and message type, then sets the final status. All members are static and no
 * state is shared between calls.
 */
package kd.taxc.tsate.msmessage.service;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.taxc.tsate.common.util.CommonInfoUtil;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.msmessage.collection.BaseCollection;
import kd.taxc.tsate.msmessage.collection.BaseHistoryCollection;
import kd.taxc.tsate.msmessage.constant.MessageConstant;
import kd.taxc.tsate.msmessage.domain.MessageSend;
import kd.taxc.tsate.msmessage.exception.MessageException;
import kd.taxc.tsate.msmessage.out.BaseOutAdapter;
import kd.taxc.tsate.msmessage.util.VmTemplateUtils;

import org.apache.commons.io.FilenameUtils;

/**
 * 消息发送模块信息处理类
 *
 */
public class MessageService {

	/**
	 * Attempt limit for send: once the incremented counter reaches this value and the send still
	 * did not succeed, the status becomes "fail".
	 */
	private static final Integer DEAL_TIMES = 3;

	/**
	 * 数据采集
	 * @param messageSend 消息选项
	 * @param nsrsbh 纳税人识别号
	 * @return 消息内容
	 * @throws MessageException 采集异常
	 */
	@SuppressWarnings("unchecked")
	public static String collection(MessageSend messageSend, String nsrsbh)  throws MessageException {
		//模板路径
		String template = getTemplatePath(messageSend,nsrsbh);
		//采集处理类
		String collClassName = MessageConstant.getCollection(messageSend.getMsgtype(),messageSend.getBusinesstype());
		// The template path was already resolved above, so a missing collector is reported only
		// after the area lookup has run.
		if (collClassName == null) {
			throw new MessageException(ResManager.loadKDString("未配置采集处理类", "MessageService_0", "taxc-tsate-mservice", new Object[0]));
		}
		BaseCollection collection = null;
		try {
			// Each call creates a fresh collector through its no-argument constructor, so no
			// collector instance is reused across messages.
			collection = (BaseCollection) Class.forName(collClassName).newInstance();
		} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
			// Reflection failures are rethrown as MessageException, naming the class and the
			// exception's simple name, with the cause kept.
			throw new MessageException(ResManager.loadKDString("采集处理类[", "MessageService_1", "taxc-tsate-mservice", new Object[0]) + collClassName + ResManager.loadKDString("]实例化失败,", "MessageService_2", "taxc-tsate-mservice", new Object[0]) + e.getClass().getSimpleName(), e);
		}
		//数据采集
		Map<Object, Object> map = collection.doBusiness(messageSend);
		//上报日期
		map.put("tcvat_nsrxx_1_sbcreatetime", DateUtils.format(new Date(), "yyyy-MM-dd"));
		//消息内容
		return VmTemplateUtils.generateFromTemplate(template, map);
	}

	/**
	 * @param messageSend 消息选项
	 * @param nsrsbh 纳税人识别号
	 * @throws MessageException 采集异常
	 */
	@SuppressWarnings("unchecked")
	public static Map<Object, Object> collectionWithoutTemplate(MessageSend messageSend, String nsrsbh)  throws MessageException {
		//采集处理类
		String collClassName = MessageConstant.getCollection(messageSend.getMsgtype(),messageSend.getBusinesstype());
		// Same collector lookup as collection(), but no template path or area lookup is involved,
		// so the area record never affects this method.
		if (collClassName == null) {
			throw new MessageException(ResManager.loadKDString("未配置采集处理类", "MessageService_0", "taxc-tsate-mservice", new Object[0]));
		}
		BaseCollection collection = null;
		try {
			collection = (BaseCollection) Class.forName(collClassName).newInstance();
		} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
			throw new MessageException(ResManager.loadKDString("采集处理类[", "MessageService_1", "taxc-tsate-mservice", new Object[0]) + collClassName + ResManager.loadKDString("]实例化失败,", "MessageService_2", "taxc-tsate-mservice", new Object[0]) + e.getClass().getSimpleName(), e);
		}
		//数据采集
		Map<Object, Object> map = collection.doBusiness(messageSend);
		//上报日期
		map.put("tcvat_nsrxx_1_sbcreatetime", DateUtils.format(new Date(), "yyyy-MM-dd"));
		// Callers get the raw collector map, including the added creation date, and render or use
		// it themselves.
		return map;
	}

	/**
	 * 数据采集
	 * @param messageSend 消息选项
	 * @param nsrsbh 纳税人识别号
	 * @return 消息内容
	 * @throws MessageException 采集异常
	 */
	public static String collectionData(MessageSend messageSend,String djxh,String nsrsbh) throws MessageException {
		//模板路径
		String template = getTemplatePath(messageSend,nsrsbh);
		//采集处理类
		String collClassName = MessageConstant.getCollection(messageSend.getMsgtype(),messageSend.getBusinesstype());
		if (collClassName == null) {
			throw new MessageException(ResManager.loadKDString("未配置采集处理类", "MessageService_0", "taxc-tsate-mservice", new Object[0]));
		}
		BaseCollection collection = null;
		try {
			collection = (BaseCollection) Class.forName(collClassName).newInstance();
		} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
			throw new MessageException(ResManager.loadKDString("采集处理类[", "MessageService_1", "taxc-tsate-mservice", new Object[0]) + collClassName + ResManager.loadKDString("]实例化失败,", "MessageService_2", "taxc-tsate-mservice", new Object[0]) + e.getClass().getSimpleName(), e);
		}
		//数据采集
		Map<Object, Object> map = collection.doBusiness(messageSend);
		// Set after doBusiness, so this value replaces anything the collector put under the same
		// key.
		map.put("tcvat_nsrxx_1_djxh", djxh);
		//上报日期
		map.put("tcvat_nsrxx_1_sbcreatetime", DateUtils.format(new Date(), "yyyy-MM-dd"));

		//消息内容
		String content = VmTemplateUtils.generateFromTemplate(template, map);
		return content;
	}

	public static String collectionData(MessageSend messageSend,Map<String, String> otherMap,String djxh,String nsrsbh) throws MessageException {
		//模板路径
		String template = getTemplatePath(messageSend,nsrsbh);
		//采集处理类
		String collClassName = MessageConstant.getCollection(messageSend.getMsgtype(),messageSend.getBusinesstype());
		if (collClassName == null) {
			throw new MessageException(ResManager.loadKDString("未配置采集处理类", "MessageService_0", "taxc-tsate-mservice", new Object[0]));
		}
		BaseCollection collection = null;
		try {
			collection = (BaseCollection) Class.forName(collClassName).newInstance();
		} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
			throw new MessageException(ResManager.loadKDString("采集处理类[", "MessageService_1", "taxc-tsate-mservice", new Object[0]) + collClassName + ResManager.loadKDString("]实例化失败,", "MessageService_2", "taxc-tsate-mservice", new Object[0]) + e.getClass().getSimpleName(), e);
		}
		//数据采集
		Map<Object, Object> map = collection.doBusiness(messageSend);
		// Put after collection, so the caller's djxh overrides a collector value with the same
		// key.
		map.put("tcvat_nsrxx_1_djxh", djxh);
		//上报日期
		map.put("tcvat_nsrxx_1_sbcreatetime", DateUtils.format(new Date(), "yyyy-MM-dd"));

		// otherMap is merged last, so its entries override collector values, djxh and the creation
		// date when keys collide.
		map.putAll(otherMap);
		//消息内容
		String content = VmTemplateUtils.generateFromTemplate(template, map);
		return content;
	}

	/**
	 * Performs one delivery attempt: it counts the attempt, builds the request content, and hands
	 * the message to an out adapter that reports failure by changing errormsg.
	 */
	public static void send(MessageSend send,String nsrsbh) throws MessageException {
		//发送
		send.setErrormsg("success");
		//总处理次数
		int dealTimes = send.getDealtimes() == null ? 0 : send.getDealtimes().intValue();
		// The counter is stored before collection runs, so an attempt that throws during
		// collection or adapter creation still counts; a null count is treated as 0 and becomes 1.
		send.setDealtimes(dealTimes + 1);
		send.setReqcontent(collection(send,nsrsbh));
		String outAdapterName = MessageConstant.getOutAdapter(send.getNodetype(),send.getMsgtype());
		BaseOutAdapter outAdapter = null;
		try {
			outAdapter = (BaseOutAdapter)Class.forName(outAdapterName).newInstance();
		} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
			throw new MessageException(ResManager.loadKDString("发送处理类[", "MessageService_3", "taxc-tsate-mservice", new Object[0]) + outAdapterName + ResManager.loadKDString("]实例化失败,", "MessageService_2", "taxc-tsate-mservice", new Object[0]) + e.getClass().getSimpleName(), e);
		}
		if (outAdapter != null) {
			// errormsg was preset to "success", so the adapter signals failure only by overwriting
			// it.
			outAdapter.send(send);
		}
		// On success the status becomes "success"; otherwise it becomes "fail" only at the limit,
		// e.g. a stored count of 2 becomes 3 and gives "fail". Below the limit the status is left
		// as it was, leaving the message open to another attempt.
		if ("success".equals(send.getErrormsg())) {
			send.setStatus("success");
		} else if (send.getDealtimes().intValue() >= DEAL_TIMES) {
			send.setStatus("fail");
		}
	}

	/**
	 * 数据采集
	 * @param messageSend 消息选项
	 * @param nsrsbh 纳税人识别号
	 * @return 消息内容
	 * @throws MessageException 采集异常
	 */
	public static String collectionPayData(MessageSend messageSend,String requestId,String nsrsbh,BigDecimal ybtse) throws MessageException {
		//模板路径
		String template = getTemplatePath(messageSend,nsrsbh);

		// Payment content skips collectors entirely; the template sees only these two keys.
		Map<Object, Object> map = new HashMap<>();
		map.put("sblsh",requestId);
		map.put("amount",ybtse);

		//消息内容
		String content = VmTemplateUtils.generateFromTemplate(template, map);
		return content;
	}

	/**
	 * @param messageSend 消息选项
	 * @param nsrsbh 纳税人识别号
	 * @return 消息内容
	 * @throws MessageException 采集异常
	 */
	public static String collectionHistoryData(MessageSend messageSend, Map<String, Object> map,String nsrsbh) throws MessageException {
		//模板路径
		String template = getTemplatePathForHistory(messageSend,nsrsbh);
		//采集处理类
		String collClassName = MessageConstant.getCollection(messageSend.getMsgtype(),messageSend.getBusinesstype(),messageSend.getSupplier());
		// History collectors are also chosen by supplier and must extend BaseHistoryCollection
		// rather than BaseCollection.
		if (collClassName == null) {
			throw new MessageException(ResManager.loadKDString("未配置采集处理类", "MessageService_0", "taxc-tsate-mservice", new Object[0]));
		}
		BaseHistoryCollection collection = null;
		try {
			collection = (BaseHistoryCollection) Class.forName(collClassName).newInstance();
		} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
			throw new MessageException(ResManager.loadKDString("采集处理类[", "MessageService_1", "taxc-tsate-mservice", new Object[0]) + collClassName + ResManager.loadKDString("]实例化失败,", "MessageService_2", "taxc-tsate-mservice", new Object[0]) + e.getClass().getSimpleName(), e);
		}
		//数据采集
		collection.doBusiness(map);
		//消息内容
		String content = VmTemplateUtils.generateFromTemplate(template, map);
		// The collector's return value is ignored, so the template is rendered from the caller's
		// map as it stands after doBusiness.
		return content;
	}


	/**
	 * Joins message type, business type and sub type as "type/business-sub", skipping blank parts;
	 * e.g. "A", "B", "C" give "A/B-C" and the path "message/<supplier>/A/B-C.vm".
	 */
	private static String getTemplatePath(MessageSend messageSend,String nsrsbh){
		String template = "";
		if (!isEmpty(messageSend.getMsgtype())) {
			template = template + messageSend.getMsgtype();
		}
		if (!isEmpty(messageSend.getBusinesstype())) {
			if (!isEmpty(template)) {
				template = template + "/";
			}
			template = template + messageSend.getBusinesstype();
		}
		if (!isEmpty(messageSend.getSubBusinesstype())) {
			if (!isEmpty(template)) {
				template = template + "-";
			}
			template = template + messageSend.getSubBusinesstype();
		}
		// businessid is parsed as a long, so a non-numeric id throws NumberFormatException. With
		// no area record the method returns null instead of a path.
		DynamicObject areaObj = CommonInfoUtil.getAreaInfo(Long.valueOf(messageSend.getBusinessid()));
		if(areaObj==null){
			return null;
		}
		String templatePath = "message"+"/"+messageSend.getSupplier()+"/"+template+".vm";
		// Special areas first try "message/<supplier>/<xzqh>/<template>.vm" and keep it only if
		// the resource exists.
		if(areaObj.getBoolean("isspecial")){
			templatePath = "message"+"/"+messageSend.getSupplier()+"/"+areaObj.getString("xzqh")+"/"+ template+".vm";
			try (InputStream inStream = Thread.currentThread().getContextClassLoader()
					.getResourceAsStream(FilenameUtils.normalize(templatePath))) {
				if(inStream ==null ){
					// Region template not found on the context class loader, so the generic
					// supplier-level path is used instead.
					templatePath = "message"+"/"+messageSend.getSupplier()+"/"+template+".vm";
				}
			} catch (Exception e) {
				// Any error while opening or closing the stream becomes a KDBizException carrying
				// the original message.
				throw new KDBizException("getTemplatePath getFile fail" + e.getMessage());
			}
		}

		return templatePath;
	}

	/**
	 * History paths use only message type and business type, with no sub type and no area-based
	 * region override.
	 */
	private static String getTemplatePathForHistory(MessageSend messageSend,String nsrsbh){
		String template = "";
		if (!isEmpty(messageSend.getMsgtype())) {
			template = template + messageSend.getMsgtype();
		}
		if (!isEmpty(messageSend.getBusinesstype())) {
			if (!isEmpty(template)) {
				template = template + "/";
			}
			template = template + messageSend.getBusinesstype();
		}
		String templatePath = "message"+"/"+messageSend.getSupplier()+"/"+template+".vm";
		return templatePath;
	}

	/**
	 * 字符串判断
	 * @param value 字符串
	 * @return null与空白串为true，有值则为false
	 */
	public static boolean isEmpty(String value){
		// Null and whitespace-only strings both count as empty, e.g. "  " gives true.
		if (value == null) {
			return true;
		}
		return "".equals(value.trim());
	}
}
