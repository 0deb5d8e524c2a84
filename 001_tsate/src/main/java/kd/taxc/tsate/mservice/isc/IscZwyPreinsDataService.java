/*
 * Supplies integration-cloud preset data through the overridden dtsPath and name: one DTS resource
 * path and a localized service name.
 */
package kd.taxc.tsate.mservice.isc;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

/**
 * @Description tsate 集成账无忧 预置集成云数据
 */
public class IscZwyPreinsDataService extends AbstractIscPreinsDataService {


    @Override
    public List<String> dtsPath() {
        // A new list is built on each call, so callers may change it freely.
        List<String> paths = new ArrayList<>();
        // 从 classes 目录开始的相对路径
        paths.add("isc/zwy/API(isc_apic_script)_B9E4.dts");
        return paths;
    }

    @Override
    public String name() {
        return ResManager.loadKDString("账无忧集成云预置服务", "IscZwyPreinsDataService_0", "taxc-tsate-mservice", new Object[0]);
    }

}
