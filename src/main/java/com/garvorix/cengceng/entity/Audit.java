/*
 * Plain data holder for three audit-related string values, each with a getter and setter and no
 * validation, so any field stays null until its setter is called.
 */
package com.garvorix.cengceng.entity;

public class Audit {
    private String auditEducation;
	private String auditIdentity;
	private String auditProfession;
	public String getAuditEducation() {
		return auditEducation;
	}
	public void setAuditEducation(String auditEducation) {
		this.auditEducation = auditEducation;
	}
	public String getAuditIdentity() {
		return auditIdentity;
	}
	public void setAuditIdentity(String auditIdentity) {
		this.auditIdentity = auditIdentity;
	}
	public String getAuditProfession() {
		return auditProfession;
	}
	public void setAuditProfession(String auditProfession) {
		this.auditProfession = auditProfession;
	}
}
