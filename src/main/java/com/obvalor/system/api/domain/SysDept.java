package com.obvalor.system.api.domain;

/**
 * 部门表 sys_dept
 */
public class SysDept {

    /** 部门编码, 对应客户数据的 salecom; 空或 "0" 不限制部门 */
    private String deptCode;

    public String getDeptCode() {
        return deptCode;
    }

    public void setDeptCode(String deptCode) {
        this.deptCode = deptCode;
    }
}
