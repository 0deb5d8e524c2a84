/*
 * Holds the fields shared by QxySbsxxzRespVo and ZwySbsxxzRespVo, all as strings that are set and
 * read without checks, except that getZsxm translates the stored value.
 */
package kd.taxc.tsate.msmessage.service.sbsxxz.dao;

import kd.taxc.tsate.common.enums.taxtype.ErroTaxCategoryEnum;

public class SbsxxzBaseRespVo {
	private String sbqx;
	/**
	 * 滞纳金
	 */
	private String znj;
	private String zsxm;
	private String zspm;
	/**
	 * 税务机关名称
	 */
	private String swjgMc;
	private String sbzt;

	/**
	 * The raw stored zsxm has no getter of its own, so copying with setZsxm(getZsxm()) stores the
	 * translated name rather than the value originally set.
	 */
	public String getZsxm() {
		// 转换为系统税种名称，无对应时返回原值
			String taxNature = ErroTaxCategoryEnum.getSysNameByTaxNames(this.zsxm);
			if(taxNature==null){
				return this.zsxm;
			}
			return taxNature;

	}

	public void setZsxm(String zsxm) {
		this.zsxm = zsxm;
	}

	public String getZspm() {
		return this.zspm;

	}
	public String getSwjgMc() {
		return swjgMc;
	}

	public void setZspm(String zspm) {
		this.zspm = zspm;
	}

	public void setSwjgMc(String swjgMc) {
		this.swjgMc = swjgMc;
	}

    public String getSbqx() {
        return sbqx;
    }

    public void setSbqx(String sbqx) {
        this.sbqx = sbqx;
    }

	public String getZnj() {
		return znj;
	}

	public void setZnj(String znj) {
		this.znj = znj;
	}


	public String getSbzt() {
		return sbzt;
	}

	public void setSbzt(String sbzt) {
		this.sbzt = sbzt;
	}


}
