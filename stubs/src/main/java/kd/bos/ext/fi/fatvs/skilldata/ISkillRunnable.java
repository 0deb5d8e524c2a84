package kd.bos.ext.fi.fatvs.skilldata;

/**
 * 替身：苍穹财务数字员工技能取数接口 kd.bos.ext.fi.fatvs.skilldata.ISkillRunnable。
 * 平台按技能编码调用 pullData，插件把指标数据填入上下文里的结果并返回。
 */
public interface ISkillRunnable {

    SkillRunResult pullData(SkillRunContext skillRunContext);
}
