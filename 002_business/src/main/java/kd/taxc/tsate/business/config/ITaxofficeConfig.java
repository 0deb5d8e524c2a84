package kd.taxc.tsate.business.config;

import java.util.List;
import java.util.Map;

/**
 * @Description 税局关联相关
 */
public interface ITaxofficeConfig {

    /**
     * 获取组织下税局信息
     *
     * @param orgIds
     * @return key:组织id，value:税务机构id
     */
    Map<Long, Long> getTaxofficeId(List<Long> orgIds);

    /**
     * 获取组织下，最上级税局的信息
     *
     * @param orgIds
     * @return
     */
    Map<Long, Long> getTopTaxofficeId(List<Long> orgIds);

    /**
     * 获取税局信息
     *
     * @param taxofficeId
     * @return [id:id, name:名称, number:编码, longnumber:长编码, parent:上级税局id]
     */
    Map<String, Object> getTaxofficeInfo(Long taxofficeId);

}
