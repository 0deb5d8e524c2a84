/*
 * Gathers the data needed to send a declaration message and returns it as one map. The message's
 * business id names a declaration record. Its tcvat_nsrxx row is read as flattened "_"-joined
 * keys, and the top tax office is added. The work then branches on the template type. Other types
 * load every entity listed in the tctb_template_type entry grid by sbbid, with FilterProxy
 * pre/post hooks around each. The ccxws type loads entities from the template metadata, optional
 * declare and tax-source data from service helpers, and the tax-source information forms. Rows
 * pass through queryDataList or querySourceInfoList, which turn each record into a string map
 * enriched with combo names, reduction codes, rates and totals.
 */
package kd.taxc.tsate.msmessage.collection;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ValueMapItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tcret.CcxwsTaxSourceDetailServiceHelper;
import kd.taxc.bdtaxr.common.helper.tcret.DeclareDataServiceHelper;
import kd.taxc.tsate.business.config.TsateCommonConfig;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.metadata.domain.EntityField;
import kd.taxc.tsate.common.metadata.domain.EntityInfo;
import kd.taxc.tsate.common.util.CommonInfoUtil;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.common.util.declare.TemplateFormulaServiceHelper;
import kd.taxc.tsate.common.util.servicehelperutils.ServiceHelperBaseUtils;
import kd.taxc.tsate.common.util.template.TemplateUtils;
import kd.taxc.tsate.msmessage.domain.MessageSend;
import kd.taxc.tsate.msmessage.enums.BaseDataFieldEnums;
import kd.taxc.tsate.msmessage.enums.CcxwsInterfaceSupportEnum;
import kd.taxc.tsate.msmessage.enums.CcxwsSourceEntrieEnums;
import kd.taxc.tsate.msmessage.enums.CcxwsSourceInfoEnums;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Keeps no instance state; every helper writes into the map or list it is handed, so one instance
 * can serve any number of messages.
 */
public class SbbCollection implements BaseCollection {
  /**
   * Separator used inside the composite jmxzdm_mc, fjsjmxzdm_mc and sdqyjmxzdm_mc strings.
   */
  public static final String VERTICAL_LINE = "|";
  private static Log logger = LogFactory.getLog(SbbCollection.class);
  private static final String ZERO_PREFIX = "00";
  private static final String EWBLNAME = "ewblname";
  private static final String TCVAT_YBNSR_JSXM = "tcvat_ybnsr_jsxm";
  private static final String TCVAT_SB_FJSF = "tcvat_sb_fjsf";
  private static final String TCVAT_YBNSR_MSXM = "tcvat_ybnsr_msxm";
  private static final String TPO_TAXDEDUCTION = "tpo_taxdeduction";
  private static final String SWSXDM = "swsxdm";
  private static final String EWBLXH = "ewblxh";
  /**
   * Main declaration entity; doBusiness loads it up front, so the per-entity loops skip it to
   * avoid querying it twice.
   */
  private static final String ENTITY_ID = "tcvat_nsrxx";
  public static final String JMXZDM = "jmxzdm";
  public static final String SDQYJMXZDM = "sdqyjmxzdm";
  /**
   * Entity whose rententryentity rows are summed into sumHireArea by querySourceInfoList.
   */
  public static final String FHC_BODY_ENTITY = "tcret_pbt_fcs_hire_sum";

  /**
   * Copies the flattened nsrxx map, whose keys look like "tcvat_nsrxx_1_org_id" (entity, row 1,
   * field), into the map returned to the caller. If no nsrxx row matches, the empty copy is
   * returned with no further queries. Any exception, including a non-numeric business id or a
   * missing org id (parsed from the string "null"), is logged and yields null, so callers must
   * handle a null result.
   */
  @Override
  public Map<Object, Object> doBusiness(MessageSend message) {// 获取申报表和附表数据
    try {

      QFilter qFilter = new QFilter("id", "=", Long.parseLong(message.getBusinessid()));
      Map<String, String> map = TemplateUtils.dataToMap(ENTITY_ID, "_", new QFilter[]{qFilter});
      Map<Object, Object> returnMap = new HashMap<>(map);
      if (!map.isEmpty()) {
        // 处理报送事项
        Long orgId = Long.parseLong(String.valueOf(returnMap.get("tcvat_nsrxx_1_org_id")));
        dealTopTaxoffice(returnMap, orgId);

        // A type value of exactly "ccxws" routes to the ccxws branch; any other value is used as a
        // tctb_template_type id.
        String templateTypeId = map.get("tcvat_nsrxx_1_type");
        if (!StringUtils.equals(templateTypeId, "ccxws")) {
          dealOtherTaxType(message, returnMap, templateTypeId);
        } else {
          Long templateId = Long.valueOf(String.valueOf(returnMap.get("tcvat_nsrxx_1_templateid")));
          dealCcxws(message, returnMap, templateId);
        }
      }
      return returnMap;
    } catch (Exception e) {
      logger.error(e);
      logger.error(e.getMessage());
      return null;
    }
  }

  /**
   * For each entry of the template type, FilterProxy.pre decides whether the entity is processed
   * at all. A false result skips both loading and that entity's post hook. After the loop, the
   * fjsf tax location and the special flag are added, and a final three-argument post hook sees
   * the complete map.
   */
  private void dealOtherTaxType(MessageSend message, Map<Object, Object> returnMap, String templateTypeId) {
    DynamicObject typeObject = BusinessDataServiceHelper.loadSingle(templateTypeId, "tctb_template_type");
    DynamicObjectCollection entityList = typeObject.getDynamicObjectCollection("entryentity");
    if(entityList!=null && !entityList.isEmpty()) {
      for (DynamicObject dobj : entityList) {
        // Rebuilt on every pass, because the value may be switched to a Long below; this keeps one
        // entity's field type from leaking into the next.
        QFilter sbbIdFilter = new QFilter("sbbid", "=", message.getBusinessid());
        String entityId = dobj.getString("entityid");
        EntityInfo entityInfo = MetadataUtil.getEntityById(entityId);
        if(!FilterProxy.instance().pre(templateTypeId, message.getBusinessid(), entityId, returnMap)){
          continue;
        }
        // nsrxx still gets its pre and post hooks, but it is not queried again.
        if (!ENTITY_ID.equals(entityId)) {
          // sbbid 为长整型字段时按数值过滤
          for (EntityField entityField : entityInfo.getFieldList()) {
            String fieldId = entityField.getFieldId();
            String fieldType = entityField.getFieldType();
            if (!"sbbid".equals(fieldId)) {
              continue;
            }
            if ("BigInt".equals(fieldType)) {
              sbbIdFilter.__setValue(Long.valueOf(message.getBusinessid()));
            }
            break;
          }
          List<Map<String, String>> dataList = this.queryDataList(entityId, new QFilter[] { sbbIdFilter });
          // 兼容从表合并的逻辑，如合计附表1和附表2合并计算
          if (TCVAT_SB_FJSF.equals(entityId) && dataList != null && dataList.size() > 0) {
            this.sumFjs(dataList);
          }

          // Stored under the entity id even when the list is empty, so later hooks and templates
          // can rely on the key.
          returnMap.put(entityId, dataList);
        }
        FilterProxy.instance().post(templateTypeId, message.getBusinessid(), entityId, returnMap);
      }
    }
    // 处理增值税主表 附加税费使用定向减免类型
    QFilter qFilter = new QFilter("orgid", QCP.equals,  Long.parseLong(String.valueOf(returnMap.get("tcvat_nsrxx_1_org_id"))))
        .and(new QFilter("categoryentryentity.taxtype", QCP.equals,"fjsf"));
    DynamicObjectCollection list = QueryServiceHelper.query("tctb_tax_main",
        "categoryentryentity.orgplace", new QFilter[]{qFilter});
    if (CollectionUtils.isNotEmpty(list)) {
      returnMap.put("orgplace", list.get(0).getString("categoryentryentity.orgplace"));
    }
    if(message.isIsspecial()){
      returnMap.put("isspecial", "1");
    }
    FilterProxy.instance().post(templateTypeId,message.getBusinessid(),returnMap);
  }

  /**
   * Loads every metadata entity except nsrxx, filtering by the business id string. It then uses
   * the declaration channel's supplier to decide which interface data to fetch: processed declare
   * data and/or tax-source detail. It also loads the tax-source information forms for the business
   * type. The final post hook is keyed by business type rather than template type.
   */
  private void dealCcxws(MessageSend message, Map<Object, Object> returnMap, Long templateId) {
    Map<String, String> metaDataMap = TemplateFormulaServiceHelper.getMetaDataListByTmpId(templateId);
    QFilter sbbIdFilter = new QFilter("sbbid", QCP.equals, message.getBusinessid());
    if (metaDataMap != null && !metaDataMap.isEmpty()) {
      for (Map.Entry<String, String> item : metaDataMap.entrySet()) {
        String entityId = item.getValue();
        if (!ENTITY_ID.equals(entityId)) {
          List<Map<String, String>> dataList = this.queryDataList(entityId, new QFilter[] { sbbIdFilter });
          returnMap.put(entityId, dataList);
        }
      }
    }

    final String businesstype = message.getBusinesstype();
    long sbbId = Long.parseLong(message.getBusinessid());
    //申报接口信息
    DynamicObject channelObj = CommonInfoUtil.getChannel(sbbId);
    CcxwsInterfaceSupportEnum supportEnum = CcxwsInterfaceSupportEnum
        .valueOfSupplier(SupplierEnum.valueOfId(channelObj.getLong("declarechannel.id")));
    // 是否支持申报
    if (supportEnum != null && supportEnum.getTypes().contains(businesstype)) {
      // The result is checked against code "200" by checkTaxResultAndThrowEx before its data is
      // used; anything thrown from here ends in doBusiness's null return.
      TaxResult declareData = DeclareDataServiceHelper.getProcessedDeclareData(null,sbbId);
      String mse = "获取数据失败，请稍后重试，或联系技术人员：";
      ServiceHelperBaseUtils.checkTaxResultAndThrowEx(declareData, "200", mse);
      Object data = declareData.getData();
      // The JSON round trip exists only for logging. A failure here is swallowed, so the raw data
      // is still stored under "declareData".
      try {
        JSONObject declareDataJson = JSON.parseObject(JSON.toJSONString(data));
        logger.info("ccxws 接口取数 zbData={}", declareDataJson.getString("zbData"));
        logger.info("ccxws 接口取数 jmData={}", declareDataJson.getString("jmData"));
      } catch (Exception e) {
        logger.info("打印日志异常");
      }
      returnMap.put("declareData", data);
    }
    // 是否支持获取稅源
    if (supportEnum != null && supportEnum.getSourceTypes().contains(businesstype)) {
      TaxResult<Map<String, List<Map<String, Object>>>> sourceData = CcxwsTaxSourceDetailServiceHelper
          .getTaxSourceDetailBySbbId(sbbId);
      ServiceHelperBaseUtils.checkTaxResultAndThrowEx(sourceData, "200", "获取税源数据失败，请稍后重试，或联系技术人员。");
      logger.info("ccxws 税源接口取数 sourceData={}", JSON.toJSONString(sourceData.getData()));
      returnMap.put("ccxwstaxsource", sourceData.getData());
    }
    // 获取税源信息表
    String sourceInfoFormId = CcxwsSourceInfoEnums.getFormIdByType(businesstype);
    if (StringUtils.isNotBlank(sourceInfoFormId)) {
      String[] sourceFormIds = sourceInfoFormId.split(",");
      // Unlike the metadata filter above, this one always compares sbbid as a Long.
      QFilter sourceFilter = new QFilter("sbbid", QCP.equals, Long.valueOf(message.getBusinessid()));
      for (String formId : sourceFormIds) {
        List<Map<String, String>> dataList = this.querySourceInfoList(formId, new QFilter[] { sourceFilter });

        // 印花税税源明细合计
        if ("tcret_yhs_tax_source_info".equals(formId) && dataList != null && dataList.size() > 0) {
          this.sumYhs(dataList,returnMap);
        }

        returnMap.put(formId, dataList);
      }
    }
    FilterProxy.instance().post(businesstype,message.getBusinessid(),returnMap);
  }

  /**
   * Returns an empty list when the entity has no metadata or no rows. Otherwise each record
   * becomes a field-to-string map with derived keys: entryInfos, sumHireArea, taxitem_name,
   * taxitem_taxrate, taxrate_t, subtaxitem_name, bqybts and the reduction codes. Unlike
   * queryDataList, the rows are not re-sorted.
   */
  private List<Map<String, String>> querySourceInfoList(String entityId, QFilter[] filters) {
    logger.info("获取税源结果集entityid:" + entityId);
    List<Map<String, String>> dataList = new ArrayList<>();
    EntityInfo entityInfo = MetadataUtil.getEntityById(entityId);
    if (null == entityInfo) {
      return dataList;
    }
    //处理基础信息数据的附加字段和map
    buildBaseDataFileds(entityId, entityInfo);
    DynamicObjectCollection collection = null;

    Set<String> hasBodyEntities = Arrays
        .asList("tcret_pbt_tds_sum,tcret_pbt_fcs_price_sum,tcret_pbt_fcs_hire_sum".split(",")).stream()
        .collect(Collectors.toSet());
    // These three entities have entry grids, so full objects are loaded, letting rententryentity
    // and configured entries be read. All others use a flat query.
    if (hasBodyEntities.contains(entityId)) {
      DynamicObject[] headers = BusinessDataServiceHelper.load(entityId, entityInfo.getAllFields(), filters);
      collection = new DynamicObjectCollection();
      for (DynamicObject object : headers) {
        collection.add(object);
      }
    } else {
      collection = QueryServiceHelper.query(entityId, entityInfo.getAllFields(), filters);
    }

    if (collection == null || collection.isEmpty()) {
      return dataList;
    }

    if (CollectionUtils.isNotEmpty(collection)) {
      //税目
      Map<Long, DynamicObject> taxItemMap = new HashMap<>();
      //优惠事项
      Map<Long, DynamicObject> subtaxitemMap = new HashMap<>();
      // 税目名称
      Map<String, String> itemMap = new HashMap<>();
      // Only stamp-duty source rows need lookups. Preferential items are fetched just for the ids
      // present, while tax-rate entries and item names are fetched unfiltered. For every other
      // entity the three maps stay empty.
      if ("tcret_yhs_tax_source_info".equals(entityId)) {
        List<Long> subtaxitemIds = collection.stream()
            .filter(o -> EmptyCheckUtils.isNotEmpty(o.getLong("subtaxitem")))
            .map(o -> o.getLong("subtaxitem")).collect(
                Collectors.toList());
        //优惠事项
        DynamicObjectCollection subtaxitems = QueryServiceHelper
            .query("tpo_tcsd_bizdef_entry", "id,projectname,number", new QFilter[]{new QFilter("id", "in", subtaxitemIds)});
        if(CollectionUtils.isNotEmpty(subtaxitems)) {
          subtaxitems.stream().forEach(o -> {
            subtaxitemMap.put(o.getLong("id"), o);
          });
        }
        //税目及税率
        DynamicObjectCollection taxItems = QueryServiceHelper
            .query("tpo_tcsd_taxrateentry", "id,name,taxrate, number", null);
        if(CollectionUtils.isNotEmpty(taxItems)) {
          taxItems.stream().forEach(o -> {
            taxItemMap.put(o.getLong("id"), o);
          });
        }
        // 税目名称
        DynamicObjectCollection items = QueryServiceHelper
            .query("tsate_yhs_taxitem", "name,number", null);
        if(CollectionUtils.isNotEmpty(items)) {
          items.stream().forEach(o -> {
            itemMap.put(o.getString("number"), o.getString("name"));
          });
        }
      }
      for (DynamicObject dObject : collection) {
        Map<String, String> map = new HashMap<>(entityInfo.getFieldList().size());

        // Each amount defaults to zero when its field is missing or empty, so bqybts is always
        // produced. For example, ynse 100, deducttax 30 and yjse 20 give bqybts "50".
        BigDecimal ynse = BigDecimal.ZERO;
        BigDecimal jmse = BigDecimal.ZERO;
        BigDecimal yjse = BigDecimal.ZERO;
        buildSouceEntityInfos(dObject, entityId, map);
        for (EntityField field : entityInfo.getFieldList()) {
          Object obj = dObject.get(field.getFieldId());
          map.put(field.getFieldId(), TemplateUtils.dataFormatPreSave(obj, field));


          String fieldId = field.getFieldId();
          // The continue on an empty grid only skips the remaining checks for this field, none of
          // which match rententryentity anyway.
          if (FHC_BODY_ENTITY.equals(entityId) && "rententryentity".equals(fieldId)) {
            DynamicObjectCollection rententryentity = dObject.getDynamicObjectCollection("rententryentity");
            if (CollectionUtils.isEmpty(rententryentity)) {
              continue;
            }
            buildSumHireArea(rententryentity, map);
          }

          if ("ynse".equals(field.getFieldId()) && EmptyCheckUtils.isNotEmpty(dObject.get("ynse"))) {//应纳税额
            ynse= dObject.getBigDecimal("ynse");
          }
          if ("deducttax".equals(field.getFieldId()) && EmptyCheckUtils.isNotEmpty(dObject.get("deducttax"))) {//减免税额
            jmse = dObject.getBigDecimal("deducttax");
          }
          if ("yjse".equals(field.getFieldId()) && EmptyCheckUtils.isNotEmpty(dObject.get("yjse"))) {//已缴税额
            yjse = dObject.getBigDecimal("yjse");
          }
          // The raw field value is the key into taxItemMap. The item name is found by going from
          // the rate entry's number to itemMap.
          if (field.getFieldId().equals("taxitem")){//处理种类名
            map.put("taxitem_name",itemMap.get(taxItemMap.get(obj).getString("number")));
            String rate = taxItemMap.get(obj).getString("taxrate");
            // A rate such as "0.5‰" becomes 0.0005 and "3%" becomes 0.03. A bare "3" or "12.5"
            // passes isNumeric and is also divided by 100. Anything else, such as "0.3", is copied
            // unchanged. Dividing by 100 or 1000 always terminates, so BigDecimal.divide without a
            // scale cannot throw here.
            if (StringUtils.isNotBlank(rate) && rate.contains("‰")) {
              map.put("taxitem_taxrate", new BigDecimal(rate.replace("‰", ""))
                  .divide(new BigDecimal(1000)).toString());
            } else if (StringUtils.isNotBlank(rate) && rate.contains("%")) {
              map.put("taxitem_taxrate", new BigDecimal(rate.replace("%", ""))
                  .divide(new BigDecimal(100)).toString());
            } else if (StringUtils.isNotBlank(rate) && isNumeric(rate)) {
              map.put("taxitem_taxrate", new BigDecimal(rate)
                  .divide(new BigDecimal(100)).toString());
            } else {
              map.put("taxitem_taxrate",rate);
            }
          }
          // Same conversion rules as taxitem, applied to the row's own taxrate and written to
          // taxrate_t.
          if (field.getFieldId().equals("taxrate")){// 处理税率
            String rate = dObject.getString("taxrate");
            if (StringUtils.isNotBlank(rate) && rate.contains("‰")) {
              map.put("taxrate_t", new BigDecimal(rate.replace("‰", ""))
                  .divide(new BigDecimal(1000)).toString());
            } else if (StringUtils.isNotBlank(rate) && rate.contains("%")) {
              map.put("taxrate_t", new BigDecimal(rate.replace("%", ""))
                  .divide(new BigDecimal(100)).toString());
            } else if (StringUtils.isNotBlank(rate) && isNumeric(rate)) {
              map.put("taxrate_t", new BigDecimal(rate)
                  .divide(new BigDecimal(100)).toString());
            } else {
              map.put("taxrate_t",rate);
            }
          }
          // The name is added only when the preferential item id was found by the lookup above.
          if (field.getFieldId().equals("subtaxitem") && subtaxitemMap.containsKey(obj)) {//处理优惠事项名称
            map.put("subtaxitem_name", subtaxitemMap.get(obj).getString("projectname"));
          }
        }
        //本期应补（退）税额 = 应纳税额 - 减免税额 - 已缴税额
        BigDecimal bqybts = ynse.subtract(jmse).subtract(yjse);
        map.put("bqybts",bqybts.toPlainString());

        // deductioncode holds a tpo_taxdeduction id; dealJmxzdm fills the reduction codes from it,
        // or falls back to ewblname when no record matches.
        if ("tcret_yhs_tax_source_info".equals(entityId)) {
          DynamicObject object = QueryServiceHelper
              .queryOne(TPO_TAXDEDUCTION, "number,name,policyname,policycaluse,secondcode",
                  new QFilter[]{new QFilter("id", QCP.equals, Long.valueOf(map.get("deductioncode")))});
          this.dealJmxzdm(map, object);
        }
        dataList.add(map);
      }
    }
    logger.info("获取税源表数据:" + dataList);
    return dataList;
  }

  /**
   * 构建税源entity子单据
   * @param dObject
   * @param entityId
   * @param map
   */
  private void buildSouceEntityInfos(DynamicObject dObject, String entityId, Map<String, String> map) {
    CcxwsSourceEntrieEnums sourceEntrieInfo = CcxwsSourceEntrieEnums.getSourceEntrieInfo(entityId);
    if (sourceEntrieInfo == null) {
      return;
    }
    DynamicObjectCollection entries = dObject.getDynamicObjectCollection(sourceEntrieInfo.getEntriesNumber());
    if (CollectionUtils.isEmpty(entries)) {
      return;
    }
    String[] fields = sourceEntrieInfo.getFields().split(",");
    String decimalFields = sourceEntrieInfo.getDecimalFields();
    List<Map<String,String>> entryInfos = new ArrayList<>();
    entries.stream().forEach(entry -> {
      Map<String, String> entryMap = new HashMap<>(16);
      Stream.of(fields).forEach(filed -> {
        if (decimalFields.contains(filed)) {
          // toPlainString keeps amounts out of exponent form, so 1E+3 is written as "1000".
          entryMap.put(filed, entry.getBigDecimal(filed).toPlainString());
        } else {
          entryMap.put(filed, entry.getString(filed));
        }
      });
      entryInfos.add(entryMap);
    });
    map.put("entryInfos", JSON.toJSONString(entryInfos));
  }

  /**
   * 计算房产税的出租面积合计
   *
   * @param rententryentity
   * @param map
   */
  private void buildSumHireArea(DynamicObjectCollection rententryentity, Map<String, String> map) {
    BigDecimal sumHireArea = BigDecimal.ZERO;
    for (DynamicObject hireObject : rententryentity) {
      BigDecimal hireArea = hireObject.getBigDecimal("hirearea");
      sumHireArea = hireArea.add(sumHireArea);
    }
    map.put("sumHireArea", sumHireArea.toPlainString());
  }

  /**
   * Appends the enum's extra fields to the query's field string and adds one bare EntityField per
   * name, with only the entity and field id set, so that the row loops also copy and format them.
   * It mutates the EntityInfo object in place and must run before the query uses getAllFields.
   */
  private void buildBaseDataFileds(String entityId, EntityInfo entityInfo) {

    String fileds = BaseDataFieldEnums.getFiledsByEntityId(entityId);
    if (StringUtils.isNotBlank(fileds)) {
      StringBuilder nobaseDataFields = new StringBuilder(entityInfo.getAllFields());
      entityInfo.setAllFields(nobaseDataFields.append(",").append(fileds).toString());

      String[] fieldNames = fileds.split(",");
      List<EntityField> fieldList = entityInfo.getFieldList();
      for (String name : fieldNames) {
        EntityField field = new EntityField();
        field.setEntityId(entityId);
        field.setFieldId(name);
        fieldList.add(field);
      }
      entityInfo.setFieldList(fieldList);
    }
  }

  /**
   * With a reduction record, hmc and jsxzdm are "00" plus its number, and jmxzmc is the policy
   * name plus clause. jmxzdm_mc joins code, second code (when present), policy text and name with
   * "|". For example, number 1234, second code 5678, policy P, clause C and name N give
   * "001234|5678|PC|N". Without a record, only hmc is set, copied from ewblname.
   */
  private void dealJmxzdm(Map<String, String> map, DynamicObject object) {
    if (null != object) {
      map.put("hmc", "00" + object.getString("number"));
      map.put("jsxzdm", "00" + object.getString("number"));
      map.put("jsxzmc", object.getString("name"));
      String jmsxdm = "";
      if (StringUtils.isNotEmpty(object.getString("secondcode"))) {
        jmsxdm = object.getString("secondcode");
        map.put("jmsxdm", jmsxdm);
      }
      String policycaluse = object.getString("policycaluse");
      if (StringUtils.isEmpty(policycaluse)) {
        policycaluse = "";
      }
      map.put("jmxzmc", object.getString("policyname") + policycaluse);
      if (StringUtils.isNotBlank(jmsxdm)) {
        map.put("jmxzdm_mc", "00" + object.getString("number") + VERTICAL_LINE + jmsxdm
            + VERTICAL_LINE + object.getString("policyname") + policycaluse + VERTICAL_LINE + object
            .getString("name"));
      } else {
        map.put("jmxzdm_mc",
            "00" + object.getString("number") + VERTICAL_LINE + object.getString("policyname")
                + policycaluse + VERTICAL_LINE + object.getString("name"));
      }
    } else {
      map.put("hmc", map.get(EWBLNAME));
    }
  }

  /**
   * 查询申报表数据
   * @param entityId
   * @param filters
   * @return
   */
  private List<Map<String, String>> queryDataList(String entityId, QFilter[] filters) {
    logger.info("获取申报表结果集entityid:" + entityId);
    List<Map<String, String>> dataList = new ArrayList<>();
    EntityInfo entityInfo = MetadataUtil.getEntityById(entityId);
    if (null == entityInfo) {
      return dataList;
    }
    buildBaseDataFileds(entityId, entityInfo);
    // The database orders ewblxh as text, so "10" can come before "2"; the numeric orderno sort
    // below corrects this.
    DynamicObjectCollection collection = QueryServiceHelper
        .query(entityId, entityInfo.getAllFields(), filters, "ewblxh");

    if (collection == null || collection.isEmpty()) {
      return dataList;
    }

    Map<String, String> ewbMap = MetadataUtil.getComboItemsMap(entityId, "ewblxh");

    for (DynamicObject dObject : collection) {
      Map<String, String> map = new HashMap<>(entityInfo.getFieldList().size());
      String ewbxh = dObject.getString("ewblxh");
      for (EntityField field : entityInfo.getFieldList()) {
        Object obj = dObject.get(field.getFieldId());
        map.put(field.getFieldId(), TemplateUtils.dataFormatPreSave(obj, field));

        dealComboType(dObject, map, field);
      }
      // A missing or blank project name takes the display name of the ewblxh combo item.
      if ("".equals(map.getOrDefault(EWBLNAME, "").trim())){
        map.put(EWBLNAME, ewbMap.get(ewbxh));//项目名称为空时取下拉项名称
      }
      // Row 23a of this table is placed at position 38; for other rows, orderno is the part of
      // ewblxh before any "=", so "12" stays "12".
      if ("tcvat_ybnsr_fb2".equals(entityId) && "23a".equals(ewbxh)) {
        map.put("orderno", "38");
      } else {
        map.put("orderno", ewbxh.split("=")[0]);
      }
      // In these two tables, swsxdm holds a tpo_taxdeduction id, which is resolved into reduction
      // codes.
      if (TCVAT_YBNSR_JSXM.equals(entityId) || TCVAT_YBNSR_MSXM.equals(entityId)) {
        DynamicObject object = QueryServiceHelper
            .queryOne(TPO_TAXDEDUCTION, "number,name,policyname,policycaluse,secondcode",
                new QFilter[]{new QFilter("id", QCP.equals, Long.valueOf(map.get(SWSXDM)))});
        this.dealJmxzdm(map, object);
      }
      if (TCVAT_SB_FJSF.equals(entityId) || "tcvat_prepay_flzl".equals(entityId)) {
        this.dealFjsJmxzDm(map);
      }
      // 处理 所得减免信息主表 itemname 项目描述名称
      if ("tccit_qysds_ext_dyn".equals(entityId) || "tccit_qysds_ext_dyn2".equals(entityId)) {
        DynamicObject object = QueryServiceHelper
            .queryOne("tpo_discount_tree", "name",
                new QFilter[]{new QFilter("id", QCP.equals, Long.valueOf(map.get("item")))});
        if(null != object){
          map.put("itemname", object.getString("name"));
        } else {
          map.put("itemname", "");
        }
      }
      dataList.add(map);
      //按序号排序
      dataList.forEach(item -> {
        String orderno = item.getOrDefault("orderno", "999");//没有编号的，放到最后
        //防止orderno不是数字，这里再转一下。否则异常
        try {
          Integer.parseInt(orderno);
        } catch (NumberFormatException e) {
          item.put("orderno","999");
        }
      });
      dataList.sort(Comparator.comparingInt(row -> Integer.parseInt(row.get("orderno"))));
    }
    logger.info("获取申报表数据:" + dataList);
    return dataList;
  }

  /**
   * 处理表单上comb类型
   * @param dObject
   * @param map
   * @param field
   */
  private void dealComboType(DynamicObject dObject, Map<String, String> map, EntityField field) {
    if("Combo".equals(field.getFieldType())){
      List<ValueMapItem> comboItems = field.getComboItems();
      if (CollectionUtils.isNotEmpty(comboItems)) {
        Optional<ValueMapItem> firstValue = comboItems.stream().filter(
            comboItem -> StringUtils.equals(comboItem.getValue(),
                String.valueOf((Object) dObject.get(field.getFieldId())))).findFirst();
        if (firstValue.isPresent()) {
          map.put(field.getFieldId() + "_name", firstValue.get().getName().getLocaleValue());
        }
      }
    }
  }

  /**
   * Resolves the jmxzdm id into fjsjsxzdm (the plain number, with no "00"), its name, an optional
   * second code and the pipe-joined fjsjmxzdm_mc, which does carry the "00" prefix. If sdqyjmxzdm
   * is present, it is resolved the same way into its own keys.
   */
  private void dealFjsJmxzDm(Map<String, String> map) {
    DynamicObject object = QueryServiceHelper
        .queryOne(TPO_TAXDEDUCTION, "number,name,policyname,policycaluse,secondcode",
            new QFilter[]{new QFilter("id", QCP.equals, Long.valueOf(map.get(JMXZDM)))});
    if (null != object) {
      map.put("fjsjsxzdm", object.getString("number"));
      map.put("fjsjsxzdm_name", object.getString("name"));
      String fjsjmsxdm = "";
      if (StringUtils.isNotEmpty(object.getString("secondcode"))) {
        fjsjmsxdm = object.getString("secondcode");
        map.put("fjsjmsxdm", fjsjmsxdm);
      }
      String policycaluse = object.getString("policycaluse");
      if (StringUtils.isEmpty(policycaluse)) {
        policycaluse = "";
      }
      if (StringUtils.isNotBlank(fjsjmsxdm)) {
        map.put("fjsjmxzdm_mc", "00" + object.getString("number") + VERTICAL_LINE + fjsjmsxdm + VERTICAL_LINE
            + object.getString("policyname") + policycaluse + VERTICAL_LINE + object.getString("name"));
      } else {
        map.put("fjsjmxzdm_mc",
            "00" + object.getString("number") + VERTICAL_LINE + object.getString("policyname") + policycaluse
                + VERTICAL_LINE + object.getString("name"));
      }
      map.put("fjspolicyname", object.getString("policyname") + policycaluse);
    }
    // 查询政策优惠名称和代码
    if (map.containsKey(SDQYJMXZDM)) {
      DynamicObject sdqyObject = QueryServiceHelper
          .queryOne(TPO_TAXDEDUCTION, "number,name,policyname,policycaluse,secondcode",
              new QFilter[]{new QFilter("id", QCP.equals, Long.valueOf(map.get(SDQYJMXZDM)))});
      if (null != sdqyObject) {
        // Overwrites the stored id with the reduction number, so templates see the code rather
        // than the id.
        map.put("sdqyjmxzdm", sdqyObject.getString("number"));
        map.put("sdqyjmxzdm_name", sdqyObject.getString("name"));
        String sdqyjmsxdm = "";
        if (StringUtils.isNotEmpty(sdqyObject.getString("secondcode"))) {
          sdqyjmsxdm = sdqyObject.getString("secondcode");
          map.put("sdqyjmsxdm", sdqyjmsxdm);
        }
        String policycaluse = sdqyObject.getString("policycaluse");
        if (StringUtils.isEmpty(policycaluse)) {
          policycaluse = "";
        }
        if (StringUtils.isNotBlank(sdqyjmsxdm)) {
          map.put("sdqyjmxzdm_mc", "00" + sdqyObject.getString("number") + VERTICAL_LINE
                  + sdqyjmsxdm + VERTICAL_LINE + sdqyObject.getString("policyname") + policycaluse
                  + VERTICAL_LINE + sdqyObject.getString("name"));
        } else {
          map.put("sdqyjmxzdm_mc",
                  "00" + sdqyObject.getString("number") + VERTICAL_LINE + sdqyObject.getString("policyname") + policycaluse
                          + VERTICAL_LINE + sdqyObject.getString("name"));
        }
      } else {
        // An unresolved id is removed rather than left as a raw id.
        map.remove(SDQYJMXZDM);
      }
    }
  }

  //合计第1至3行并写入第9行
  private void sumFjs(List<Map<String, String>> dataList) {
    BigDecimal ybzzs = BigDecimal.ZERO;
    BigDecimal mdse = BigDecimal.ZERO;
    BigDecimal ldtsbqkce = BigDecimal.ZERO;
    BigDecimal xejmje = BigDecimal.ZERO;

    // Adds ybzzs, mdse, ldtsbqkce and xejmje from rows with ewblxh 1, 2 and 3, each of which must
    // hold a parseable number. For example, ybzzs values 100, 50 and 0 put "150" into row 9. If
    // there is no row 9, the totals are dropped.
    for (Map<String, String> fjsMap : dataList) {
      if (StringUtils.equals("1", fjsMap.get(EWBLXH)) || StringUtils.equals("2", fjsMap.get(EWBLXH))
          || StringUtils.equals("3", fjsMap.get(EWBLXH))) {
        ybzzs = ybzzs.add(new BigDecimal(fjsMap.get("ybzzs")));
        mdse = mdse.add(new BigDecimal(fjsMap.get("mdse")));
        ldtsbqkce = ldtsbqkce.add(new BigDecimal(fjsMap.get("ldtsbqkce")));
        xejmje = xejmje.add(new BigDecimal(fjsMap.get("xejmje")));
      }
    }

    for (Map<String, String> fjsMap : dataList) {
      if (StringUtils.equals("9", fjsMap.get(EWBLXH))) {
        fjsMap.put("ybzzs", ybzzs.toString());
        fjsMap.put("mdse", mdse.toString());
        fjsMap.put("ldtsbqkce", ldtsbqkce.toString());
        fjsMap.put("xejmje", xejmje.toString());
        break;
      }
    }
  }
  //合计印花税税源明细（按次、按期、合计）
  private void sumYhs(List<Map<String, String>> dataList,Map<Object, Object> returnMap) {
    BigDecimal acYnse = BigDecimal.ZERO;
    BigDecimal acDeducttax = BigDecimal.ZERO;
    BigDecimal acCalctaxamount = BigDecimal.ZERO;

    BigDecimal aqYnse = BigDecimal.ZERO;
    BigDecimal aqDeducttax = BigDecimal.ZERO;
    BigDecimal aqCalctaxamount = BigDecimal.ZERO;

    BigDecimal hjnse = BigDecimal.ZERO;
    BigDecimal hjdeducttax = BigDecimal.ZERO;
    BigDecimal hjcalctaxamount = BigDecimal.ZERO;

    // Every row adds to the overall totals. Rows with declaretype aqsb or acsb also add to their
    // own totals, while any other type counts only in the overall totals. For example, aqsb ynse
    // 10 and acsb ynse 5 give yhs_aqynse 10, yhs_acynse 5 and yhs_hjynse 15. The totals are stored
    // as BigDecimal objects, not strings.
    for (Map<String, String> yhsMap : dataList) {
      hjnse = hjnse.add(new BigDecimal(yhsMap.get("ynse")));
      hjdeducttax = hjdeducttax.add(new BigDecimal(yhsMap.get("deducttax")));
      hjcalctaxamount = hjcalctaxamount.add(new BigDecimal(yhsMap.get("calctaxamount")));

      if (StringUtils.equals("aqsb", yhsMap.get("declaretype"))) {
        aqYnse = aqYnse.add(new BigDecimal(yhsMap.get("ynse")));
        aqDeducttax = aqDeducttax.add(new BigDecimal(yhsMap.get("deducttax")));
        aqCalctaxamount = aqCalctaxamount.add(new BigDecimal(yhsMap.get("calctaxamount")));
      } else if (StringUtils.equals("acsb", yhsMap.get("declaretype"))) {
        acYnse = acYnse.add(new BigDecimal(yhsMap.get("ynse")));
        acDeducttax = acDeducttax.add(new BigDecimal(yhsMap.get("deducttax")));
        acCalctaxamount = acCalctaxamount.add(new BigDecimal(yhsMap.get("calctaxamount")));
      }
    }
    returnMap.put("yhs_acynse", acYnse);
    returnMap.put("yhs_acdeducttax", acDeducttax);
    returnMap.put("yhs_accalctaxamount", acCalctaxamount);
    returnMap.put("yhs_aqynse", aqYnse);
    returnMap.put("yhs_aqdeducttax", aqDeducttax);
    returnMap.put("yhs_aqcalctaxamount", aqCalctaxamount);
    returnMap.put("yhs_hjynse", hjnse);
    returnMap.put("yhs_hjdeducttax", hjdeducttax);
    returnMap.put("yhs_hjcalctaxamount", hjcalctaxamount);
  }

  /**
   * True when the whole string matches either pattern: a single run of digits 1 to 9 such as "7",
   * or digits 1 to 9, an optional dot and more digits, such as "12", "1.5" or "25.00". Strings
   * starting with 0 or carrying a sign do not match.
   */
  private static boolean isNumeric(String str) {
    Pattern pattern = Pattern.compile("[1-9]+\\.?[0-9]+");
    Pattern pattern2 = Pattern.compile("[1-9]+");
    Matcher isNum = pattern.matcher(str);
    Matcher isNum2 = pattern2.matcher(str);
    if (!isNum.matches() && !isNum2.matches()) {
      return false;
    }
    return true;
  }

  /**
   * Requests the top tax office for the single org and uses the first value of the returned map.
   * Its id, number and name go under sbsj_* keys; with an empty map or no office info, those keys
   * stay absent.
   */
  private static void dealTopTaxoffice(Map<Object, Object> map, Long orgId) {
    // 处理报送事项
    TsateCommonConfig cfg = TsateCommonConfig.getInstance();
    Map<Long, Long> taxOfficeIdMap = cfg
        .getTopTaxofficeId(Collections.singletonList(orgId));
    if (taxOfficeIdMap.size() > 0) {
      Long[] taxOfficeIdsids = taxOfficeIdMap.values().toArray(new Long[0]);
      Map<String, Object> info = cfg.getTaxofficeInfo(taxOfficeIdsids[0]);
      if (info != null) {
        map.put("sbsj_id", info.get("id"));
        map.put("sbsj_number", info.get("number"));
        map.put("sbsj_name", info.get("name"));
      }
    }
  }

}
