/*
 * Holds one record as plain strings plus two int status fields, on top of the shared fields of
 * SbsxxzBaseRespVo, whose translating getZsxm it inherits unchanged. Every accessor stores or
 * returns its field as given, with no parsing, trimming or checks, so date and amount strings keep
 * whatever format the caller supplied.
 */
package kd.taxc.tsate.msmessage.service.sbsxxz.dao;

public class QxySbsxxzRespVo extends SbsxxzBaseRespVo{
	private String taxProjectName;
	private String yzpzzlDm;
	private String  zspmMc;
	private String fromDate;
	private String toDate;
	private String endDate;
	private String voucherDate;
	/**
	 * state and paystate are primitives, so a record whose setter was never called reads as 0
	 * rather than null, and an unset value cannot be told apart from an explicit 0.
	 */
	private int state;
	private int paystate;
	private String bqybtseSj;
	private String  dqysb;

	/**
	 * qcSbOssUrl and qcJkOssUrl are opaque strings with no format check, and they stay null until
	 * set.
	 */
	private String qcSbOssUrl;

	private String qcJkOssUrl;



	public String getTaxProjectName() {
		return taxProjectName;
	}

	public void setTaxProjectName(String taxProjectName) {
		this.taxProjectName = taxProjectName;
	}



	public String getZspmMc() {
		return zspmMc;
	}

	public void setZspmMc(String zspmMc) {
		this.zspmMc = zspmMc;
	}

	public String getYzpzzlDm() {
		return yzpzzlDm;
	}

	public void setYzpzzlDm(String yzpzzlDm) {
		this.yzpzzlDm = yzpzzlDm;
	}

	public String getFromDate() {
		return fromDate;
	}

	public void setFromDate(String fromDate) {
		this.fromDate = fromDate;
	}

	public String getToDate() {
		return toDate;
	}

	public void setToDate(String toDate) {
		this.toDate = toDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public String getVoucherDate() {
		return voucherDate;
	}

	public void setVoucherDate(String voucherDate) {
		this.voucherDate = voucherDate;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getPaystate() {
		return paystate;
	}

	public void setPaystate(int paystate) {
		this.paystate = paystate;
	}

	public String getBqybtseSj() {
		return bqybtseSj;
	}

	public void setBqybtseSj(String bqybtseSj) {
		this.bqybtseSj = bqybtseSj;
	}

	public String getDqysb() {
		return dqysb;
	}

	public void setDqysb(String dqysb) {
		this.dqysb = dqysb;
	}

	public String getQcSbOssUrl() {
		return qcSbOssUrl;
	}

	public void setQcSbOssUrl(String qcSbOssUrl) {
		this.qcSbOssUrl = qcSbOssUrl;
	}

	public String getQcJkOssUrl() {
		return qcJkOssUrl;
	}

	public void setQcJkOssUrl(String qcJkOssUrl) {
		this.qcJkOssUrl = qcJkOssUrl;
	}
}
