package kd.taxc.tsate.business.config;

import java.util.List;
import java.util.Map;

/**
 * @Description 组织信息相关
 */
public interface IOrgBaseConfig {

    /**
     * 根据组织id获取税务机构id
     *
     * @return key:组织id，value:税务机构id
     */
    Map<Long, Long> getOrgTaxofficeId(List<Long> orgIds);

}
