/*
 * Holds a user's department, the only user data this service reads.
 */
package com.obvalor.system.api.domain;

/**
 * 用户表 sys_user
 */
public class SysUser {

    /** 所属部门 */
    private SysDept dept;

    public SysDept getDept() {
        return dept;
    }

    public void setDept(SysDept dept) {
        this.dept = dept;
    }
}
